/*
 * Runs the first password-reset step, which collects a phone number and a six-digit SMS code. Text
 * watchers on the two inputs enable the send-code and next buttons. Requesting a code passes the
 * number to SmsPresenter and starts a 60-second countdown on the send button. The smsCountingDown
 * flag is shared by the watcher, the timer and onSendFailed, so the button stays disabled until
 * the timer finishes or sending fails. Submitting checks both formats locally, then asks the
 * presenter to verify; onVerifySuccess opens ForgetPwdNextActivity with the returned user name.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.contract.ForgetPwdView
import com.calleza.redfile.presenter.SmsPresenter
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.ToastUtils
import kotlinx.android.synthetic.main.activity_forget_pwd.*

/**
 * 忘记密码-第一步(短信)
 */
class ForgetPwdActivity : BaseActivity<SmsPresenter>(), ForgetPwdView, View.OnClickListener {

    // Set while the 60-second cooldown runs; it keeps typing in the account field from re-enabling
    // btn_sms before the timer ends or onSendFailed clears it.
    private var smsCountingDown = false
    // A single instance, so onSendFailed and onDestroy cancel the same countdown that
    // requestSmsCode started.
    private val countDownTimer = SmsCountDownTimer()

    override fun getLayoutId() = R.layout.activity_forget_pwd

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .titleBar(R.id.layout_title)
            .statusBarDarkFont(true)
            .statusBarColor(R.color.colorTextBackground)
            .statusBarDarkFont(true, 0.15f)
            .init()
    }

    override fun initViews() {
        tv_title.text = getString(R.string.title_forget_psw)
        iv_back.setOnClickListener(this)
        btn_sms.setOnClickListener(this)
        tv_next.setOnClickListener(this)

        // Both buttons start disabled because the watchers below only react to later edits.
        btn_sms.isEnabled = false
        tv_next.isEnabled = false
        // Account edits refresh both buttons, while code edits refresh only the next button.
        et_account.onTextChanged { updateSmsAndNextButtons() }
        et_sms_code.onTextChanged { updateNextButton() }
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = SmsPresenter()
        // requestSmsCode and submitReset dereference presenter with !!, so they assume initData
        // has already run.
        presenter!!.attachView(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.btn_sms -> {
                requestSmsCode()
            }
            R.id.tv_next -> {
                submitReset()
            }
        }
    }

    override fun showError(text: String?) {
        // The !! throws if the presenter reports a null message.
        ToastUtils.showToast(text!!)
    }

    override fun close() {
        finish()
    }

    /**
     * 更新[tv_next]按钮状态.
     */
    private fun updateNextButton() {
        val fmAccount = et_account.text!!.trim().toString()
        val code = et_sms_code.text.trim().toString()
        // Only emptiness after trimming is checked here; the formats are checked in submitReset.
        tv_next.isEnabled = fmAccount.isNotEmpty() && code.isNotEmpty()
    }

    /**
     * 更新[btn_sms]和[tv_next]按钮状态.
     */
    private fun updateSmsAndNextButtons() {
        val fmAccount = et_account.text!!.trim().toString()
        val code = et_sms_code.text.trim().toString()

        // During the countdown, account edits leave tv_next unchanged; only code edits
        // (updateNextButton) update it.
        if (smsCountingDown) {
            btn_sms.isEnabled = false
        } else {
            // The send button needs a non-empty number that also passes isPhoneNumber.
            btn_sms.isEnabled = fmAccount.isNotEmpty() && RegexValidator.isPhoneNumber(fmAccount)
            tv_next.isEnabled = fmAccount.isNotEmpty() && code.isNotEmpty()
        }
    }

    /**
     * 请求发送短信验证码.
     */
    fun requestSmsCode() {
        val fmAccount = et_account.text!!.trim().toString()
        // The number is checked again at click time, independent of the button state.
        if (!RegexValidator.isPhoneNumber(fmAccount))   {
            ToastUtils.showToast("请输入正确的手机号")
            return
        }

        // The flag and the disabled button block a second request until SmsCountDownTimer.onFinish
        // or onSendFailed clears them.
        smsCountingDown = true
        btn_sms.isEnabled = false
        presenter!!.sendSmsCode(fmAccount)

        // 启动按钮倒计时
        countDownTimer.start()
    }

    /**
     * 提交验证码.
     */
    fun submitReset() {
        val fmAccount = et_account.text!!.trim().toString()
        val code = et_sms_code.text!!.trim().toString()

        if (!RegexValidator.isPhoneNumber(fmAccount)) {
            ToastUtils.showToast("请输入正确的手机号")
            return
        }
        // The code must pass isSixDigitCode and then isNonAscii; failing either check shows the
        // same toast.
        if (!RegexValidator.isSixDigitCode(code)) {
            ToastUtils.showToast("验证码格式不正确")
            return
        }
        if (RegexValidator.isNonAscii(code)) {
            ToastUtils.showToast("验证码格式不正确")
            return
        }
        presenter!!.verifySmsCode(fmAccount, code)
    }

    // This activity is not finished, so pressing back from the next step returns here.
    override fun onVerifySuccess(userName: String) {
        val intent = Intent(this, ForgetPwdNextActivity::class.java)
        intent.putExtra("userName", userName)
        startActivity(intent)
    }

    // Undoes what requestSmsCode set up: clears the flag, re-enables the button, restores its
    // label and stops the countdown.
    override fun onSendFailed() {
        smsCountingDown = false
        btn_sms.isEnabled = true
        btn_sms.text = getString(R.string.login_btn_obtain_code)
        countDownTimer.cancel()
    }

    // Counts down 60000 ms in 1000 ms ticks.
    private inner class SmsCountDownTimer : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            btn_sms.text = getString(R.string.login_btn_obtain_code)
            btn_sms.isEnabled = true

            smsCountingDown = false
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59400 ms left shows "59s".
            val text = "${millisUntilFinished / 1000}s"
            btn_sms.text = text
            // Re-disables the button if anything enabled it mid-countdown.
            if (btn_sms.isEnabled) btn_sms.isEnabled = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks from updating views after the activity is destroyed.
        countDownTimer.cancel()
    }
}
