/*
 * Runs the SMS-code login screen. Typing in the phone field re-checks the send-code control and
 * the login button, and typing in the code field re-checks the login button. Tapping the timer
 * view asks the presenter for a code and starts a 60-second countdown. The codeSent flag, shared
 * by sendSmsCode, the countdown, resetCountdown and updateSendCodeButton, keeps sending off while
 * the countdown runs. The login button checks the code and calls the presenter, which reports back
 * through onLoginSuccess, resetCountdown, showMessage or close.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.presenter.SmsLoginPresenter
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.contract.SmsLoginView
import kotlinx.android.synthetic.main.activity_login_sms.*

class LoginSmsActivity : BaseActivity<SmsLoginPresenter>(), SmsLoginView, View.OnClickListener {

    // true while a requested code is counting down
    private var codeSent = false
    // Runs for 60000 ms with a tick every 1000 ms. On finish it restores the label, clears
    // codeSent and re-enables sending only if the phone field still holds a valid number.
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            tv_timer.text = getString(2131624008)
            codeSent = false
            updateSendCodeButton()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59400 ms left shows as "59s".
            val time = millisUntilFinished / 1000
            val timerStr = "${time}s"
            tv_timer.text = timerStr
            // Re-disables the view on each tick in case something turned it back on mid-countdown.
            if (tv_timer.isEnabled) tv_timer.isEnabled = false
        }
    }

    override fun getLayoutId(): Int = 2131427371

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
        // The other methods reach the presenter with !!, so they rely on it being created and
        // attached here before any click arrives.
        presenter = SmsLoginPresenter()
        presenter!!.attachView(this)
    }

    override fun initViews() {
        // Sending stays off until a valid phone number is typed.
        tv_timer.isEnabled = false
        tv_title.text = getString(2131623964)
        tv_right.text = getString(2131624098)
        tv_right.visibility = View.VISIBLE
        iv_back.setOnClickListener(this)
        tv_right.setOnClickListener(this)
        tv_sms_login.setOnClickListener(this)
        tv_timer.setOnClickListener(this)
        tv_pwd_login.setOnClickListener(this)
        // Login stays off until both the phone and the code pass validation.
        tv_sms_login.isEnabled = false
        et_phone.onTextChanged { updateSendCodeButton() }
        et_code.onTextChanged { updateSmsLoginButton() }
    }

    fun sendSmsCode() {
        val phoneNum = et_phone.text!!.trim().toString()
        // Setting codeSent before the timer starts means any phone edit during the countdown keeps
        // the send view disabled.
        codeSent = true
        tv_timer.isEnabled = false
        presenter!!.requestSmsCode(phoneNum)
        // The countdown starts whatever the request's outcome. resetCountdown is the path that
        // undoes it early.
        countDownTimer.start()
    }

    // Cancelling also stops onFinish from firing, so the label and flag set here are not
    // overwritten later.
    override fun resetCountdown() {
        codeSent = false
        tv_timer.isEnabled = true
        tv_timer.text = getString(2131624008)
        countDownTimer.cancel()
    }

    override fun close() {
        finish()
    }

    private fun updateSmsLoginButton() {
        val phoneNum = et_phone.text!!.trim().toString()
        val code = et_code.text.trim().toString()
        tv_sms_login.isEnabled = phoneNum.isNotEmpty() && RegexValidator.isPhoneNumber(phoneNum)
                && code.isNotEmpty() && RegexValidator.isSixDigitCode(code)
    }

    // While a code is counting down the send button is forced off; the login button follows the
    // phone and code either way.
    private fun updateSendCodeButton() {
        val phoneNum = et_phone.text!!.trim().toString()
        if (codeSent) {
            tv_timer.isEnabled = false
        } else {
            tv_timer.isEnabled = phoneNum.isNotEmpty() && RegexValidator.isPhoneNumber(phoneNum)
        }
        updateSmsLoginButton()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.tv_right -> {
                val intent = Intent(this, RegisterActivity::class.java)
                // Passes "gomain" = true to the registration screen.
                intent.putExtra("gomain", true)
                startActivity(intent)
            }
            R.id.tv_timer -> {
                sendSmsCode()
            }
            R.id.tv_pwd_login -> {
                startActivity(Intent(this, LoginPwdActivity::class.java))
            }
            R.id.tv_sms_login -> {
                val phoneNum = et_phone.text!!.trim().toString()
                val code = et_code.text.trim().toString()
                // Rejects a code with non-ASCII characters locally, before any presenter call.
                if (RegexValidator.isNonAscii(code)) {
                    ToastUtils.show("验证码错误")
                } else {
                    presenter!!.loginWithSms(phoneNum, code)
                }
            }
        }
    }

    override fun onLoginSuccess() {
        // Posts event EventLoginSuccess before finishing so listeners learn of the login while this screen
        // closes.
        RxBus.instance.post(CommonEvent(CommonEventId.EventLoginSuccess))
        ToastUtils.show(getString(R.string.login_success))
        hideLoading()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so the timer no longer writes to views after the screen is
        // destroyed.
        countDownTimer.cancel()
    }

    override fun showMessage(msg: String) {
        ToastUtils.show(msg)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        hideLoading()
    }

}
