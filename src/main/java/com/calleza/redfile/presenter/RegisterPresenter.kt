/*
 * Registers a user account. It builds a request map with the platform, device id, user name and a
 * hashed password, and prepares a key for the user through CpkManager, adding its protect key as
 * "blob". It then sends the request on an IO thread and handles the reply on the main thread.
 * attachView has to run before register, since register dereferences the view, context and
 * CompositeDisposable with !!. On success the returned key card is imported and the account name
 * and status are saved through preference-backed properties.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.developer.cpk.CpkManager
import com.calleza.developer.cpk.error.ErrorException
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.contract.RegisterNextView
import com.calleza.redfile.contract.RegisterPresenterContract
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.AppUtils
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.ResponseCodes
import com.calleza.redfile.util.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RegisterPresenter : RegisterPresenterContract {
    private var disposables: CompositeDisposable? = null
    private var view: RegisterNextView? = null
    private var context: Context? = null

    /**
     * Both properties go through PreferenceDelegate, so the assignments in the success branch
     * write them under "acctStatus" and "acctLogged", with defaults false and "".
     */
    private var acctStatus by PreferenceDelegate("acctStatus", false)
    private var acctLogged by PreferenceDelegate("acctLogged", "")

    fun register(userName: String, userPwd: String) {
        var map = HashMap<String, String>()
        map["platformType"] = "android"
        map["deviceId"] = AppUtils.getDeviceId(MyApplication.appContext!!)
        map["userName"] = userName
        map["deviceId"] = AppUtils.getDeviceId(context!!)
        // The map holds ResponseCodes.sha256Hex of the password's bytes instead of the password
        // text itself.
        map["password"] = ResponseCodes.sha256Hex(userPwd.toByteArray())

        // If key generation fails the error is shown and no request goes out, since an account
        // needs the "blob" entry for its key.
        try {
            // initUser and prepareUser run before getProtectKey for the same user name, and an
            // ErrorException from any of the three lands in the catch below.
            CpkManager.getInstance().initUser(context, userName)
            CpkManager.getInstance().prepareUser(context, userName)
            var protectKey = CpkManager.getInstance().getProtectKey(userName)
            map["blob"] = protectKey
        } catch (e: ErrorException) {
            e.printStackTrace()
            view!!.showError(context!!.getString(R.string.toast_unknow_error))
            return
        }

        // delay(300, MILLISECONDS) holds back the reply by 300 ms, so the loading message from
        // doOnSubscribe stays up at least that long after a fast response.
        val disposable = ApiManager.getInstance()
                .getApi()!!
                .userRegister(map)
                .delay(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view!!.showLoading(context!!.getString(R.string.toast_registing)) }
                .subscribe({ t ->
                    if (t.isSuccess()) {
                        // A successful reply is expected to carry "keyCard" in data, and an empty
                        // key card is treated as a failure that stores nothing.
                        var keypair = t.data!!.get("keyCard").asString
                        if (keypair.length > 0) {
                            CpkManager.getInstance().importKeyPair(keypair)
                            // The account name and status are written only after importKeyPair has
                            // returned.
                            acctLogged = userName
                            acctStatus = true
                            view!!.onRegisterSuccess()
                        } else {
                            view!!.showError(context!!.getString(R.string.toast_unknow_error))
                        }
                    } else {
                        var message = ResponseCodes.messages[t.errorCode]
                        view!!.showError(message!!)
                    }
                }, { t: Throwable ->
                    view!!.hideLoading()
                    // The error handler hides loading itself because the completion callback, the
                    // other place that hides it, does not run after an error.
                    view!!.showError(context!!.getString(R.string.toast_network_error))
                    t.printStackTrace()
                }, { view!!.hideLoading() })

        // Keeping the request in the composite lets detachView dispose it.
        disposables!!.add(disposable)
    }

    fun attachView(view: RegisterNextView) {
        this.view = view
        this.disposables = CompositeDisposable()
        this.context = view.context
    }

    /**
     * clear disposes any in-flight register request so no callback reaches a detached view, and
     * RxBus.instance is shut down as well.
     */
    override fun detachView() {
        disposables!!.clear()
        RxBus.instance.shutdown()
    }
}
