/*
 * Submits a new password for an account in the forgotten-password flow and reports the outcome to
 * the attached view. The password is hashed with sha256Hex before it leaves the device, so only
 * the hex digest is sent. The call runs on the io scheduler, shows a loading indicator at
 * subscription and reports on the main thread; detach disposes the pending call.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.contract.ForgetPwdNextView
import com.calleza.redfile.contract.RetrievePasswordContract
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.ResponseCodes
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class RetrievePasswordPresenter : RetrievePasswordContract {

    private var view: ForgetPwdNextView? = null
    private var disposables: CompositeDisposable? = null
    private var context: Context? = null

    fun retrievePassword(userName: String, userPwd: String) {
        val params = HashMap<String, String>()
        params["platformType"] = "android"
        params["userName"] = userName
        // Kotlin's toByteArray uses UTF-8 by default, so the digest is computed over the
        // password's UTF-8 bytes.
        val pwd = ResponseCodes.sha256Hex(userPwd.toByteArray())
        params["password"] = pwd
        params["code"] = ""

        var disposable = ApiManager.getInstance().getApi()!!
            .retrievePassword(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                val loadingText = context!!.getString(R.string.toast_requesting)
                view!!.showLoading(loadingText)
            }
            .subscribe(
                Consumer {
                    if (it.isSuccess()) {
                        view!!.onRetrieveSuccess()
                    } else if (!it.isSuccess()) {
                        // Server error codes are turned into display text through
                        // ResponseCodes.messages, keyed by errorCode.
                        val error: String? = ResponseCodes.messages.get(it.errorCode)
                        view!!.showError(error!!)
                    }
                },
                Consumer {
                    // On any error, only the indicator is hidden and no message is shown.
                    // onComplete does not follow an error, so the indicator must be hidden here.
                    view!!.hideLoading()

                    it.printStackTrace()
                },
                Action {
                    view!!.hideLoading()
                }
            )

        disposables!!.add(disposable)
    }

    /**
     * Must run before retrievePassword, since context, view and disposables are read with !!.
     */
    fun attachView(view: ForgetPwdNextView) {
        this.view = view
        this.disposables = CompositeDisposable()
        this.context = view.context
    }

    override fun detach() {
        disposables!!.dispose()
    }
}
