/*
 * Runs the second password-reset step for the user name handed over by ForgetPwdActivity. The user
 * types a new password, can toggle its visibility, and submits after two local format checks; the
 * request then goes to RetrievePasswordPresenter. On success it shows a toast, posts
 * ForgetPwdSuccess on RxBus and closes. Presenter errors arrive through showError as toasts.
 */
package com.calleza.redfile.activity

import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.contract.ForgetPwdNextView
import com.calleza.redfile.presenter.RetrievePasswordPresenter
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import kotlinx.android.synthetic.main.activity_forget_pwd_next.*

/**
 * 忘记密码-第二步(密码)
 */
class ForgetPwdNextActivity : BaseActivity<RetrievePasswordPresenter>(), ForgetPwdNextView, View.OnClickListener {

    // Flipped on each click of the eye icon and applied by togglePasswordVisibility.
    private var passwordVisible = false
    // Read from the intent in initData; submitPassword dereferences it with !!.
    private var userName: String? = null

    override fun getLayoutId() = R.layout.activity_forget_pwd_next

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .titleBar(R.id.layout_title)
            .statusBarColor(R.color.colorTextBackground)
            .statusBarDarkFont(true)
            .statusBarDarkFont(true, 0.15f)
            .init()
    }

    override fun initViews() {
        tv_title.text = getString(R.string.title_set_new_psw)
        iv_back.setOnClickListener(this)
        iv_hide_pwd.setOnClickListener(this)
        tv_set_pwd.setOnClickListener(this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        // init presenter
        presenter = RetrievePasswordPresenter()
        presenter!!.attachView(this)
        userName = intent.getStringExtra("userName")
        // A missing or empty extra calls finish(), but initData still returns normally.
        if (TextUtils.isEmpty(userName)) finish()
    }

    override fun showError(errorMsg: String) {
        ToastUtils.showToast(errorMsg)
    }

    override fun onRetrieveSuccess() {
        ToastUtils.showToast(getString(R.string.set_pwd_success))
        // Event ForgetPwdSuccess is posted before finish so listeners on RxBus can react to the successful
        // reset.
        RxBus.instance.post(CommonEvent(CommonEventId.ForgetPwdSuccess))
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.iv_hide_pwd -> {
                // The flag is flipped before it is applied, so the first click shows the password.
                passwordVisible = !passwordVisible
                togglePasswordVisibility(passwordVisible)
            }
            R.id.tv_set_pwd -> {
                submitPassword()
            }
        }
    }

    private fun togglePasswordVisibility(show: Boolean) {
        if (show) {
            // Shows the plain text; moving the selection to length() puts the cursor back at the
            // end after the transformation changes.
            et_passwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            iv_hide_pwd.setImageResource(R.drawable.unlock_psw)
            et_passwd.setSelection(et_passwd.length())
        } else {
            // Masks the text again and also moves the cursor to the end.
            et_passwd.transformationMethod = PasswordTransformationMethod.getInstance()
            iv_hide_pwd.setImageResource(R.drawable.lock_psw)
            et_passwd.setSelection(et_passwd.length())
        }
    }

    private fun submitPassword() {
        // Trimming means leading and trailing spaces are never sent as part of the password.
        val password = et_passwd.text.trim().toString()

        // The password must pass isPassword and then isNonAscii, and each failure shows its own
        // message.
        if (!RegexValidator.isPassword(password)) {
            ToastUtils.showToast("密码格式不正确")
            return
        }
        if (RegexValidator.isNonAscii(password)) {
            ToastUtils.showToast("密码含有中文字符")
            return
        }
        // Relies on the empty-name guard in initData to keep userName non-null.
        presenter!!.retrievePassword(userName!!, password)
    }
}
