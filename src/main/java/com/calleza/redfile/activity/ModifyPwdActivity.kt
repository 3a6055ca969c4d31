/*
 * Runs the change-password screen for the logged-in account. The account is read through a
 * preference delegate. Submit turns on only when both the old and new fields pass the password
 * check. On submit, each field is screened for non-ASCII characters before the presenter's
 * changePassword is called. The presenter answers through showSuccess, showError and close. The
 * eye icon toggles only whether the new-password field is masked.
 */
package com.calleza.redfile.activity

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.presenter.ChangePasswordPresenter
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.contract.PwdModifyView
import kotlinx.android.synthetic.main.activity_modify_password.*

class ModifyPwdActivity : BaseActivity<ChangePasswordPresenter>(), PwdModifyView, View.OnClickListener {

    // Delegated to the "acctLogged" preference with an empty-string default, and passed as the
    // account to changePassword.
    private val acctLogged by PreferenceDelegate("acctLogged", "")
    // Starts false to match the masked field, and is flipped on each eye-icon tap.
    private var pwdVisible = false

    override fun getLayoutId(): Int = 2131427373

    override fun initImmersionBar() {
        // Configures the immersive status bar for this screen
        ImmersionBar.with(this).apply {
            titleBar(2131231161)
            statusBarDarkFont(true)
            statusBarColor(2131034447)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = ChangePasswordPresenter()
        presenter!!.attachView(this)
    }

    override fun initViews() {
        tv_title.text = getString(2131624049)
        tv_right.visibility = View.GONE
        iv_back.setOnClickListener(this)
        iv_hide_pwd.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
        tv_submit.isEnabled = false
        et_old_pwd.onTextChanged { updateSubmitButton() }
        et_new_pwd.onTextChanged { updateSubmitButton() }
    }

    private fun updateSubmitButton() {
        val oldPassword = et_old_pwd.text.trim().toString()
        val newPassword = et_new_pwd.text.trim().toString()
        // Both fields are checked on every edit to either one, so clearing one disables submit
        // again.
        tv_submit.isEnabled = oldPassword.isNotEmpty() && RegexValidator.isPassword(oldPassword)
                && newPassword.isNotEmpty() && RegexValidator.isPassword(newPassword)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.iv_hide_pwd -> {
                pwdVisible = !pwdVisible
                setPwdVisible(pwdVisible)
            }
            R.id.tv_submit -> {
                val oldPassword = et_old_pwd.text.trim().toString()
                val newPassword = et_new_pwd.text.trim().toString()
                // The old password is checked first, so at most one toast appears per tap.
                if (RegexValidator.isNonAscii(oldPassword)) {
                    ToastUtils.show("原始密码含有中文字符")
                } else if (RegexValidator.isNonAscii(newPassword)) {
                    ToastUtils.show("新密码含有中文字符")
                } else {
                    presenter!!.changePassword(acctLogged, oldPassword, newPassword)
                }
            }
        }
    }

    override fun close() {
        finish()
    }

    override fun showSuccess(msg: String) {
        ToastUtils.show(msg)
    }

    override fun showError(msg: String) {
        ToastUtils.showError(msg)
    }

    // Swaps the new-password field between plain and masked text and swaps the icon to match.
    // setSelection moves the cursor back to the end after the swap.
    private fun setPwdVisible(visible: Boolean) {
        if (visible) {
            et_new_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            iv_hide_pwd.setImageResource(2131165420)
            et_new_pwd.setSelection(et_new_pwd.length())
        } else {
            et_new_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            iv_hide_pwd.setImageResource(2131165419)
            et_new_pwd.setSelection(et_new_pwd.length())
        }
    }
}
