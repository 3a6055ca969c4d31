/*
 * Drives the SMS-code step of registration. requestSmsCode asks the server to send a code for a
 * user name with operationType "register", and verifySmsCode submits the code the user entered.
 * Both run on IO with results on the main thread. attachView sets the view, context and
 * CompositeDisposable, then subscribes to RxBus so the screen closes on a login-success event. It
 * must come before either request, which dereference these fields with !!. Every subscription,
 * including the bus listener, goes into one composite that detachView clears.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.contract.RegisterView
import com.calleza.redfile.contract.SmsPresenterContract
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.ResponseCodes
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SmsCodePresenter : SmsPresenterContract {
    private var disposables: CompositeDisposable? = null
    private var view: RegisterView? = null
    private var context: Context? = null

    /**
     * Listens on the shared RxBus for CommonEvent objects and ignores any whose eventId is not
     * EventLoginSuccess.
     */
    private fun subscribeCloseEvent() {
        val disposable = RxBus.instance
                .observe(CommonEvent::class.java)
                .subscribe { t ->
                    // event 10001 asks this screen to close
                    if (t.eventId == CommonEventId.EventLoginSuccess) {
                        view!!.close()
                    }
                }

        // Because this subscription shares the composite with the requests, detachView also stops
        // the close listener.
        disposables!!.add(disposable)
    }

    /**
     * Sends the user name and code with fixed platform and language fields; loading is shown on
     * subscribe and hidden on completion or error.
     */
    fun verifySmsCode(userName: String, smsCode: String) {
        var map = HashMap<String, String>()
        map["platformType"] = "android"
        map["languageType"] = "CN"
        map["userName"] = userName
        map["verifyCode"] = smsCode

        val disposable = ApiManager.getInstance()
                .getApi()!!
                .verifyCode(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view!!.showLoading(context!!.getString(R.string.toast_verifying)) }
                .subscribe({ t ->
                    if (t.isSuccess()) {
                        // The verified userName is handed back through onVerifySuccess.
                        view!!.onVerifySuccess(userName)
                    } else {
                        var message = ResponseCodes.messages[t.errorCode]
                        view!!.showError(message!!)
                    }
                }, { t ->
                    view!!.hideLoading()
                    view!!.showError(context!!.getString(R.string.toast_network_error))
                    t.printStackTrace()
                }, { view!!.hideLoading() })

        disposables!!.add(disposable)
    }

    /**
     * Shows no loading indicator, and the view's send button is re-enabled only when the request
     * fails, so the user can ask again.
     */
    fun requestSmsCode(userName: String) {
        var map = HashMap<String, String>()
        map["platformType"] = "android"
        map["languageType"] = "CN"
        map["userName"] = userName
        map["operationType"] = "register"

        val disposable = ApiManager.getInstance()
                .getApi()!!
                .getPgpVerifyCode(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    if (!t.isSuccess()) {
                        // On a server rejection the message is looked up by errorCode in
                        // ResponseCodes.messages.
                        var message = ResponseCodes.messages[t.errorCode]
                        view!!.showError(message!!)
                        view!!.enableSendButton()
                    } else {
                        // Success only shows a toast; the code itself is checked later by
                        // verifySmsCode.
                        ToastUtils.showToast(context!!.getString(R.string.toast_sms_request_success))
                    }
                }, { t: Throwable ->
                    view!!.showError(context!!.getString(R.string.toast_network_error))
                    // A network or IO failure also re-enables the send button.
                    view!!.enableSendButton()
                    t.printStackTrace()
                })

        disposables!!.add(disposable)
    }

    fun attachView(view: RegisterView) {
        this.view = view
        this.disposables = CompositeDisposable()
        this.context = view.context
        // subscribeCloseEvent runs after disposables is created because it adds its subscription
        // to it.
        subscribeCloseEvent()
    }

    override fun detachView() {
        // clear disposes pending requests and the bus listener but leaves the composite usable;
        // unlike RegisterPresenter, RxBus is not shut down here.
        disposables!!.clear()
    }
}
