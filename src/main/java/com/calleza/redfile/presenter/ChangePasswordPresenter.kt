/*
 * Sends a password change for one user to the server through ApiManager and reports the result to
 * the attached PwdModifyView. attachView must come first, because it creates the
 * CompositeDisposable and caches the Context that the other methods dereference with !!. Each
 * request is added to that container so that detachView can cancel it.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.contract.ChangePasswordContract
import com.calleza.redfile.contract.PwdModifyView
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.ResponseCodes
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChangePasswordPresenter : ChangePasswordContract {

    private var context: Context? = null
    private var passwordView: PwdModifyView? = null
    private var disposables: CompositeDisposable? = null

    override fun attachView(view: PwdModifyView) {
        this.passwordView = view
        // Each attach gets a new container. After detachView disposes it, anything added to it is
        // disposed at once, so a later request needs a new attachView.
        this.disposables = CompositeDisposable()
        this.context = passwordView!!.getContext()
    }

    override fun detachView() {
        disposables!!.dispose()
    }

    override fun changePassword(userName: String, oldPwd: String, newPwd: String) {
        val paraMap = HashMap<String, String>()
        paraMap["platformType"] = "android"
        paraMap["userName"] = userName
        // Only SHA-256 hex digests of the two passwords are sent, never the typed text.
        paraMap["oldPassword"] = ResponseCodes.sha256Hex(oldPwd.toByteArray())
        paraMap["newPassword"] = ResponseCodes.sha256Hex(newPwd.toByteArray())

        val modifyPwdObservable = ApiManager.getInstance().getApi()!!.modifyPassword(paraMap)
        val dispose = modifyPwdObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { passwordView!!.showLoading(context!!.getString(R.string.toast_modifying)) }
                .subscribe({ entity ->
                    when {
                        entity.isSuccess() -> {
                            val tip = ResponseCodes.messages[entity.errorCode]
                            passwordView!!.showSuccess(tip!!)
                            // On success the view closes right after the message. Loading is
                            // hidden by the completion callback, not here.
                            passwordView!!.close()
                        }
                        !entity.isSuccess() -> {
                            // 10013: the old password was wrong
                            if (entity.errorCode!!.startsWith("10013")) {
                                passwordView!!.showError(context!!.getString(R.string.toast_old_pwd_error))
                            } else {
                                val tip = ResponseCodes.messages[entity.errorCode]
                                passwordView!!.showError(tip!!)
                            }
                        }
                    }
                }, { e -> passwordView!!.hideLoading();e.printStackTrace() }, { passwordView!!.hideLoading() })

        disposables!!.add(dispose)
    }
}
