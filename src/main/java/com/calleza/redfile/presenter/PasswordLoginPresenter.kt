/*
 * Signs a user in with a name and password: login sends the device id, a SHA-256 hex digest of the
 * password and, when the CPK manager allows, a protect-key blob, then handles the reply on the
 * main thread. A non-empty keyCard in a successful reply is imported, and the "acctLogged" and
 * "acctStatus" preferences shared with the other presenters are set. attachView must run before
 * login, because view, context and disposables are lateinit.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.developer.cpk.CpkManager
import com.calleza.developer.cpk.error.ErrorException
import com.calleza.redfile.R
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.contract.LoginView
import com.calleza.redfile.contract.PasswordLoginContract
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.AppUtils
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.ResponseCodes
import com.calleza.redfile.util.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.concurrent.TimeUnit

class PasswordLoginPresenter : PasswordLoginContract {

    private var acctLogged by PreferenceDelegate("acctLogged", "")
    private var acctStatus by PreferenceDelegate("acctStatus", false)

    private lateinit var view: LoginView
    private lateinit var disposables: CompositeDisposable
    private lateinit var context: Context

    /**
     * Listens on RxBus for CommonEvent. The subscription sits in disposables, so detachView stops
     * it, and events with a null eventId are ignored.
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

    override fun attachView(view: LoginView) {
        this.view = view
        disposables = CompositeDisposable()
        this.context = view.context

        subscribeCloseEvent()
    }

    /**
     * Once disposed, the set also disposes anything added later, so a login started after
     * detachView without a new attachView is dropped at once.
     */
    override fun detachView() {
        disposables.dispose()
    }

    override fun login(userName: String, userPwd: String) {
        val params = HashMap<String, String>()
        params["platformType"] = "android"
        val deviceId = AppUtils.getDeviceId(context)
        params["deviceId"] = deviceId
        params["userName"] = userName
        params["type"] = "0"


        // toByteArray encodes as UTF-8, and only the hex digest goes into the request, never the
        // raw password.
        val sha256Hex = ResponseCodes.sha256Hex(userPwd.toByteArray())
        params["password"] = sha256Hex

        // If any CPK step throws ErrorException, the request still goes out, just without a "blob"
        // entry.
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
                        // An empty keyCard counts as a failure: no key is imported and no
                        // preference changes.
                        if (keyString.isNotEmpty()) {
                            CpkManager.getInstance().importKeyPair(keyString)
                            acctLogged = userName
                            acctStatus = true
                            view.onLoginSuccess()
                        } else {
                            view.showMessage("${context.getString(R.string.toast_unknow_error)}")
                        }
                    } else if (!it.isSuccess()) {
                        val message = ResponseCodes.messages[it.errorCode]
                        view.showMessage(message!!)
                    }
                }, {
                    // The loading view is hidden only here and in the completion handler, never in
                    // the success handler.
                    view.hideLoading()
                    view.showMessage(context.getString(R.string.toast_network_error))
                    it.printStackTrace()
                }, {
                    view.hideLoading()
                })
        disposables.add(disposable)

    }

}
