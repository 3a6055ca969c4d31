/*
 * Runs the SMS-code steps of the forgotten-password flow: requesting a code for a user name, then
 * checking the code the user typed. Both calls post parameters through ApiManager on the io
 * scheduler and come back to the main thread. They report success, mapped error text or a network
 * error to the attached ForgetPwdView. attachView also subscribes to the RxBus so that the view
 * closes once a ForgetPwdSuccess event is posted. All subscriptions share one CompositeDisposable,
 * which detach disposes.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.contract.ForgetPwdView
import com.calleza.redfile.contract.SmsContract
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.ResponseCodes
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SmsPresenter : SmsContract {

    private var view: ForgetPwdView? = null
    private var disposables: CompositeDisposable? = null
    private var context: Context? = null

    /**
     * This is called from attachView only after the composite is created, because the add below
     * reads it with !!.
     */
    private fun subscribeToEvents() {
        var disposable = RxBus.instance
            .observe(CommonEvent::class.java)
            .subscribe(Consumer {
                // event id 10000 asks the view to close
                when (it.eventId) {
                    CommonEventId.ForgetPwdSuccess -> view!!.close()
                    else -> {
                    }
                }
            })

        disposables!!.add(disposable)
    }

    fun verifySmsCode(userName: String, smsCode: String) {
        var params = HashMap<String, String>()
        params["platformType"] = "android"
        params["languageType"] = "CN"
        params["userName"] = userName
        params["verifyCode"] = smsCode

        var disposable = ApiManager.getInstance().getApi()!!
            .verifyCode(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                val loadingText = context!!.getString(R.string.toast_verifying)
                view!!.showLoading(loadingText)
            }
            .subscribe(
                Consumer {
                    if (it.isSuccess()) {
                        view!!.onVerifySuccess(userName)
                    } else {
                        // An errorCode with no entry in ResponseCodes.messages yields null, which
                        // showError receives unchanged.
                        val error: String? = ResponseCodes.messages.get(it.errorCode)
                        view!!.showError(error)
                    }
                },
                Consumer {
                    // An error ends the stream without onComplete, so the indicator is hidden here
                    // before the network error text is shown.
                    view!!.hideLoading()
                    view!!.showError(context!!.getString(R.string.toast_network_error))
                    it.printStackTrace()
                },
                Action {
                    view!!.hideLoading()
                }
            )

        disposables!!.add(disposable)
    }

    fun sendSmsCode(userName: String) {
        var params = HashMap<String, String>()
        params["platformType"] = "android"
        params["languageType"] = "CN"
        params["userName"] = userName
        params["operationType"] = "retrieve"

        // Unlike verifySmsCode, this shows no loading indicator and has no completion handler; it
        // reports only success or failure.
        var disposable = ApiManager.getInstance().getApi()!!
            .getPgpVerifyCode(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    if (it.isSuccess()) {
                        val message = context!!.getString(R.string.toast_sms_request_success)
                        ToastUtils.showMessage(message)
                    } else {
                        val error: String? = ResponseCodes.messages.get(it.errorCode)
                        view!!.showError(error)
                        // onSendFailed follows showError both on a server rejection and on a
                        // network error, so the view learns in either case that no code was sent.
                        view!!.onSendFailed()
                    }
                },
                Consumer {
                    it.printStackTrace()
                    view!!.showError(context!!.getString(R.string.toast_network_error))
                    view!!.onSendFailed()
                }
            )

        disposables!!.add(disposable)
    }

    fun attachView(view: ForgetPwdView) {
        this.view = view
        this.disposables = CompositeDisposable()
        this.context = view.context
        subscribeToEvents()
    }

    override fun detach() {
        disposables!!.dispose()
    }
}
