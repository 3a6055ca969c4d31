/*
 * Runs the first registration step, where the user enters a phone number, requests an SMS code and
 * enters it for verification. Text watchers on both fields call updateTimerButton and
 * updateNextButton. These enable resend only for a valid phone with no countdown running, and Next
 * only for a valid phone plus a six-digit code. sendCode sets timerRunning, asks SmsCodePresenter
 * for a code and starts a 60-second countdown, which the presenter can end early through
 * enableSendButton. A successful verification opens RegisterNextActivity with the user name.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.RegisterView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.presenter.SmsCodePresenter
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.ToastUtils
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity<SmsCodePresenter>(), RegisterView, View.OnClickListener {

    // True from sendCode until the countdown finishes or enableSendButton clears it; while true,
    // updateTimerButton keeps resend disabled whatever the phone text.
    private var timerRunning = false

    // Counts 60 seconds in 1-second ticks; onTick shows whole seconds left, so 59400 ms remaining
    // displays "59s".
    private val countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
        override fun onFinish() {
            tv_timer.text = getString(R.string.str_register_tips2)
            // Clearing the flag lets updateTimerButton enable resend again for a valid phone.
            timerRunning = false
            updateTimerButton()
        }

        override fun onTick(millisUntilFinished: Long) {
            val leftSecond = "${millisUntilFinished / 1000}s"
            tv_timer.text = leftSecond
            // Each tick disables the button again if anything enabled it during the countdown.
            if(tv_timer.isEnabled) tv_timer.isEnabled = false
        }

    }

    override fun getLayoutId(): Int = R.layout.activity_register

    override fun initImmersionBar() {
        var immersionBar = ImmersionBar.with(this)
        immersionBar.titleBar(R.id.view_top_bar)
        immersionBar.statusBarDarkFont(true)
        immersionBar.statusBarColor(R.color.colorFFFFFF)
        immersionBar.statusBarDarkFont(true, 0.15f)
        immersionBar.init()
    }

    override fun initViews() {
        tv_title.text = getString(R.string.str_register)
        iv_back.setOnClickListener(this)
        tv_timer.setOnClickListener(this)
        tv_next.setOnClickListener(this)
        // Both buttons start disabled until the watchers see valid input.
        tv_timer.isEnabled = false
        tv_next.isEnabled = false
        et_phone.onTextChanged {
            updateTimerButton()
        }
        et_code.onTextChanged {
            updateNextButton()
        }
    }


    override fun showError(msg: String) {
        ToastUtils.showToast(msg)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.tv_timer -> {
                sendCode()
                et_code.requestFocus()
            }
            R.id.tv_next -> {
                val phone = et_phone.text!!.trim().toString()
                val code = et_code.text.trim().toString()
                // Next is already gated by isSixDigitCode, and this check also stops input that
                // RegexValidator.isNonAscii flags, showing a toast instead of calling the
                // presenter.
                if (RegexValidator.isNonAscii(code)) {
                    ToastUtils.showToast("验证码格式不正确")
                } else {
                    presenter!!.verifySmsCode(phone, code)
                }
            }
        }
    }

    private fun updateNextButton() {
        val phone = et_phone.text!!.trim().toString()
        val code = et_code.text.trim().toString()
        tv_next.isEnabled = (phone.isNotEmpty() && RegexValidator.isPhoneNumber(phone)) &&
                (code.isNotEmpty() && RegexValidator.isSixDigitCode(code))
    }

    private fun updateTimerButton() {
        val phone = et_phone.text!!.trim().toString()
        if (timerRunning) {
            tv_timer.isEnabled = false
        } else {
            tv_timer.isEnabled = phone.isNotEmpty() && RegexValidator.isPhoneNumber(phone)
        }
        // A phone change can also make or break Next, so its state is recomputed here too.
        updateNextButton()
    }

    fun sendCode() {
        // The phone is not re-validated here, because tv_timer is only enabled while
        // updateTimerButton finds it valid.
        val phone = et_phone.text!!.trim().toString()
        timerRunning = true
        tv_timer.isEnabled = false
        presenter!!.requestSmsCode(phone)
        countDownTimer.start()
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = SmsCodePresenter()
        presenter!!.attachView(this)
    }

    // Stops the countdown and re-enables resend directly, without checking the current phone text.
    override fun enableSendButton() {
        timerRunning = false
        tv_timer.isEnabled = true
        tv_timer.text = getString(R.string.str_register_tips2)
        countDownTimer.cancel()
    }

    override fun close() {
        finish()
    }

    // This screen stays open underneath, so the next screen is started on top of it.
    override fun onVerifySuccess(userName: String) {
        val intent = Intent(this, RegisterNextActivity::class.java)
        intent.putExtra("userName", userName)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown so its callbacks do not touch views after the activity is
        // destroyed.
        countDownTimer.cancel()
    }
}
