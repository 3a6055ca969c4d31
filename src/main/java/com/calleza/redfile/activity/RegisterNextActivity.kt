/*
 * Runs the second registration step, where the user sets a password for the user name passed in by
 * RegisterActivity. A watcher keeps Submit enabled only while the trimmed password passes
 * RegexValidator.isPassword, and an eye icon switches the field between masked and plain text.
 * Submit sends the name and password to RegisterPresenter. On success the activity posts a login
 * event on RxBus, calls finishLogin and finishes. The back icon is hidden and the back key
 * ignored.
 */
package com.calleza.redfile.activity

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.RegisterNextView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.presenter.RegisterPresenter
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import kotlinx.android.synthetic.main.activity_register_next.*

class RegisterNextActivity : BaseActivity<RegisterPresenter>(), RegisterNextView, View.OnClickListener {

    // Set in initData from the "userName" extra; the !! there throws if the extra is missing.
    lateinit var userName: String
    // Flipped by each tap on iv_hide_pwd; it starts false, so the first tap shows the text.
    private var passwordVisible = false

    private fun setPasswordVisible(visible: Boolean) {
        val et_password = findViewById<EditText>(R.id.et_passwd)
        if (visible) {
            et_password.transformationMethod =
                HideReturnsTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.iv_hide_pwd).setImageResource(R.drawable.ic_pwd_show)
        } else {
            et_password.transformationMethod =
                PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.iv_hide_pwd).setImageResource(R.drawable.ic_pwd_hide)
        }
        // Moves the cursor back to the end of the text after the transformation changes.
        et_password.setSelection(et_password.length())
    }

    private fun updateSubmitButton() {
        // Trimmed before validation, so surrounding spaces neither count toward nor break the
        // password rule.
        val password = findViewById<EditText>(R.id.et_passwd).text.trim().toString()
        findViewById<TextView>(R.id.tv_submit).isEnabled =
            password.isNotEmpty() && RegexValidator.isPassword(password)
    }

    override fun getLayoutId(): Int = R.layout.activity_register_next

    override fun initImmersionBar() {
        var immersionBar = ImmersionBar.with(this)
        immersionBar.titleBar(R.id.view_top_bar)
        immersionBar.statusBarDarkFont(true)
        immersionBar.statusBarColor(R.color.colorFFFFFF)
        immersionBar.statusBarDarkFont(true, 0.15f)
        immersionBar.init()
    }

    override fun initViews() {
        tv_title.text = getString(R.string.str_input_password)
        // Hiding the back icon, together with the ignored back key, leaves success as the only way
        // off this screen.
        iv_back.visibility = View.GONE
        iv_hide_pwd.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
        tv_submit.isEnabled = false
        et_passwd.onTextChanged {
            updateSubmitButton()
        }
    }

    override fun showError(s: String) {
        ToastUtils.showToast(s)
    }

    override fun onRegisterSuccess() {
        ToastUtils.showToast(getString(R.string.login_success))
        // Event code EventLoginSuccess is posted so RxBus subscribers can react to the login before this flow
        // closes.
        RxBus.instance.post(CommonEvent(CommonEventId.EventLoginSuccess))
        finishLogin()
        finish()
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = RegisterPresenter()
        presenter!!.attachView(this)
        userName = intent.getStringExtra("userName")!!
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_hide_pwd -> {
                passwordVisible = !passwordVisible
                setPasswordVisible(passwordVisible)
            }
            R.id.tv_submit -> {
                val password = et_passwd.text.trim().toString()
                // Even with Submit enabled, a password that isNonAscii flags is rejected with a
                // toast and never reaches the presenter.
                if (RegexValidator.isNonAscii(password)) {
                    ToastUtils.showToast("密码含有中文字符")
                } else {
                    presenter!!.register(userName, password)
                }
            }
        }
    }

    // Back is ignored, so this screen closes only through onRegisterSuccess.
    override fun onBackPressed() {
        //禁止返回键
    }

}
