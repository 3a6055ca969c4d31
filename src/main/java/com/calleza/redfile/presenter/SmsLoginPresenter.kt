/*
 * Signs a user in with an SMS code and requests that code. requestSmsCode posts the user name with
 * operationType "login" and calls the view's resetCountdown when the request is rejected or fails.
 * loginWithSms then sends the name, the code, the device id and, when the CPK manager allows, a
 * protect-key blob. A successful reply with a non-empty keyCard imports the key and sets the
 * shared "acctLogged" and "acctStatus" preferences. attachView must come first, since view,
 * context and disposables are lateinit.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.developer.cpk.CpkManager
import com.calleza.developer.cpk.error.ErrorException
import com.calleza.redfile.R
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.contract.SmsLoginContract
import com.calleza.redfile.contract.SmsLoginView
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.AppUtils
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.ResponseCodes
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.concurrent.TimeUnit

class SmsLoginPresenter : SmsLoginContract {

    private var acctLogged by PreferenceDelegate("acctLogged", "")
    private var acctStatus by PreferenceDelegate("acctStatus", false)

    private lateinit var view: SmsLoginView
    private lateinit var disposables: CompositeDisposable
    private lateinit var context: Context

    /**
     * Events reach view.close only while the presenter is attached, because detachView disposes
     * this subscription along with any pending request.
     */
    private fun subscribeCloseEvent() {
        disposables.add(RxBus.instance.observe(CommonEvent::class.java).subscribe {
            val eventId = it.eventId
            eventId?.let {

                // Event 10001 asks the login page to close
                if (it == CommonEventId.EventLoginSuccess) {

                    view.close()
                }
            }
        })
    }

    override fun attachView(view: SmsLoginView) {
        this.view = view
        disposables = CompositeDisposable()
        this.context = view.context

        subscribeCloseEvent()
    }

    /**
     * The disposed set rejects later additions by disposing them, so each new session needs
     * attachView to create a fresh one.
     */
    override fun detachView() {
        disposables.dispose()
    }

    override fun loginWithSms(userName: String, smsCode: String) {
        val params = HashMap<String, String>()
        params["platformType"] = "android"
        val deviceId = AppUtils.getDeviceId(context)
        params["deviceId"] = deviceId
        params["userName"] = userName
        params["code"] = smsCode
        // This path sends type "1" where the password presenter sends "0", and it sends the SMS
        // code in place of a password digest.
        params["type"] = "1"

        // An ErrorException from initUser, prepareUser or getProtectKey is only printed, and the
        // request is then sent without "blob".
        try {
            CpkManager.getInstance().initUser(context, userName)
            CpkManager.getInstance().prepareUser(context, userName)
            val protectKey = CpkManager.getInstance().getProtectKey(userName)
            params["blob"] = protectKey
        } catch (e: ErrorException) {
            e.printStackTrace()
        }

        val disposable = ApiManager.getInstance().getApi()!!
                .login(params)
                .delay(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view.showLoading(context.getString(R.string.toast_logging))
                }
                .subscribe({
                    if (it.isSuccess()) {
                        val entity = it.data!!
                        val keyCard = entity.get("keyCard")
                        val keyString = keyCard.asString
                        // Only a non-empty keyCard imports the key pair and marks the account
                        // logged in. An empty one shows the unknown-error text and leaves the
                        // preferences untouched.
                        if (keyString.isNotEmpty()) {
                            CpkManager.getInstance().importKeyPair(keyString)
                            acctLogged = userName
                            acctStatus = true
                            view.onLoginSuccess()
                        } else {
                            view.showMessage(
                                    "${context.getString(R.string.toast_unknow_error)}"
                            )
                        }
                    } else {
                        val message = ResponseCodes.messages[it.errorCode]
                        view.showMessage(message!!)
                    }
                }, {
                    // hideLoading runs on error and on completion, not in the success handler.
                    view.hideLoading()
                    view.showMessage(context.getString(R.string.toast_network_error))
                    it.printStackTrace()
                }, {
                    view.hideLoading()
                })
        disposables.add(disposable)
    }

    override fun requestSmsCode(userName: String) {
        val params = HashMap<String, String>()
        params["platformType"] = "android"
        params["languageType"] = "CN"
        params["userName"] = userName
        params["operationType"] = "login"
        // No loading view is shown for this request, and the 300 ms delay that login uses is not
        // applied here.
        val disposable = ApiManager.getInstance().getApi()!!
                .getPgpVerifyCode(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Success goes to a toast instead of the view, and resetCountdown is called
                    // only on the failure paths.
                    if (it.isSuccess()) {
                        ToastUtils.show(context.getString(R.string.toast_sms_request_success))
                    } else {
                        val message = ResponseCodes.messages[it.errorCode]
                        view.showMessage(message!!)
                        view.resetCountdown()
                    }
                }, {
                    view.showMessage(context.getString(R.string.toast_network_error))
                    view.resetCountdown()
                    it.printStackTrace()
                })
        disposables.add(disposable)
    }

}
