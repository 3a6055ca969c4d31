/*
 * Password login screen: it checks the phone number and password as they are typed and hands them
 * to PasswordLoginPresenter. It then reacts to the presenter's callbacks. The login button starts
 * disabled and is re-evaluated after each edit to either field. If stored preferences already show
 * a logged-in account, the screen launches MainActivity and finishes. Other buttons open
 * registration, SMS login and password reset.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.LoginView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.presenter.PasswordLoginPresenter
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import kotlinx.android.synthetic.main.activity_pwd_login.*

/**
 * 密码登录页
 */

class LoginPwdActivity : BaseActivity<PasswordLoginPresenter>(), LoginView,
    View.OnClickListener {

    // Read through PreferenceDelegate under the key "acctLogged", with an empty string when unset.
    // Together with acctStatus it decides the early redirect in initViews.
    private val acctLogged by PreferenceDelegate("acctLogged", "")
    // Defaults to false, so a stored account name alone does not skip the form.
    private val acctStatus by PreferenceDelegate("acctStatus", false)

    override fun getLayoutId(): Int {
        return R.layout.activity_pwd_login
    }

    override fun showMessage(msg: String) {
        ToastUtils.toaster.showText(msg)
    }

    override fun initImmersionBar() {
        // title bar view, dark status bar font on a white bar
        ImmersionBar.with(this).run {
            titleBar(2131231161)
            statusBarDarkFont(true)
            statusBarColor(R.color.white)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    override fun initViews() {
        // An already logged-in user skips the form, but the rest of initViews still runs before
        // finish takes effect.
        if (!TextUtils.isEmpty(acctLogged) && acctStatus) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        tv_title.text = getString(R.string.login)

        tv_right.text = getString(R.string.registerin)
        tv_right.visibility = View.VISIBLE

        iv_back.setOnClickListener(this)
        tv_right.setOnClickListener(this)
        tv_login.setOnClickListener(this)
        tv_sms_login.setOnClickListener(this)
        tv_change_pwd.setOnClickListener(this)

        // Stays disabled until updateLoginButton finds both fields valid.
        tv_login.isEnabled = false
        et_phone.onTextChanged { updateLoginButton() }
        et_pwd.onTextChanged { updateLoginButton() }
    }

    // Both values are trimmed before checking, so surrounding spaces neither enable nor block the
    // button. The isNotEmpty checks short-circuit, so the validators only ever see non-empty text.
    private fun updateLoginButton() {
        val phone = et_phone.text!!.trim().toString()
        val pwd = et_pwd.text.trim().toString()
        tv_login.isEnabled =
            phone.isNotEmpty() && RegexValidator.isPhoneNumber(phone)
                    && pwd.isNotEmpty() && RegexValidator.isPassword(pwd)
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The presenter is created and attached here, so the click handler's presenter!! depends
        // on initData having run.
        presenter = PasswordLoginPresenter()
        presenter!!.attachView(this)
    }

    // Presenter callback that closes the screen without the success toast or event.
    override fun close() {
        finish()
    }

    override fun onLoginSuccess() {
        // Event code EventLoginSuccess tells subscribers a login happened; the screen closes only after
        // posting it.
        RxBus.instance.post(CommonEvent(CommonEventId.EventLoginSuccess))
        ToastUtils.toaster.showTextRes(R.string.login_success)
        hideKeyboard()
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        hideKeyboard()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.tv_right -> {
                val intent = Intent(this, RegisterActivity::class.java)
                // Passes true under "gomain" for RegisterActivity to read.
                intent.putExtra("gomain", true)
                startActivity(intent)
            }
            R.id.tv_login -> {
                val phone = et_phone.text!!.trim().toString()
                val pwd = et_pwd.text.trim().toString()
                // Even when the button is enabled, a password with non-ASCII characters is stopped
                // here. A toast says it contains Chinese characters, and the password never
                // reaches the presenter.
                if (RegexValidator.isNonAscii(pwd)) {
                    ToastUtils.toaster.showText("密码含有中文字符")
                    return
                }

                // The fields are read and trimmed again here instead of being cached. The
                // presenter gets the same trimmed values that updateLoginButton checked.
                presenter!!.login(phone, pwd)
            }
            R.id.tv_sms_login -> {
                startActivity(Intent(this, LoginSmsActivity::class.java))
            }
            R.id.tv_change_pwd -> {
                val intent = Intent(this, ForgetPwdActivity::class.java)
                startActivity(intent)
            }
        }
    }

}
