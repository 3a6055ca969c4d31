/*
 * Sends a user's feedback report to the server and drives a loading indicator and a result
 * callback on the attached view. attachView must run first, because it supplies the view, the
 * context used for the device id, version and strings, and the CompositeDisposable that
 * submitFeedback adds its request to. The request runs on the io scheduler and reports on the main
 * thread, and detach disposes the composite, dropping any pending result.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.contract.BasePresenter
import com.calleza.redfile.contract.FeedbackView
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.AppUtils
import com.calleza.redfile.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Presenter
 */
class FeedbackPresenter : BasePresenter {

    private var view: FeedbackView? = null
    private var disposables: CompositeDisposable? = null

    private var context: Context? = null

    fun submitFeedback(type: String, content: String, phone: String) {
        val params = HashMap<String, String>()
        params["deviceId"] = AppUtils.getDeviceId(context!!)
        params["version"] = AppUtils.getVersionName(context!!)
        params["platformType"] = "android"
        params["problemInfo"] = content
        params["problemAlways"] = "yes"
        params["problemType"] = type
        params["userName"] = phone

        var loadingText = context!!.getString(R.string.toast_committing)
        // The indicator is shown before the request is built, so it is already up while the api
        // call is set up. Either onComplete or onError takes it down.
        view!!.showLoading(loadingText)

        var disposable = ApiManager.getInstance().getApi()!!
            .uploadFeedback(params)
            .delay(300, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    // The server result is held for 300 ms by the delay above before it reaches
                    // the view here.
                    view!!.onSubmitResult(it.isSuccess())
                },
                Consumer {
                    // onComplete never follows an error, so the indicator is also hidden here. The
                    // loadingText variable is then reused to hold the network error message.
                    view!!.hideLoading()
                    loadingText =
                        context!!.getString(R.string.toast_network_error)
                    ToastUtils.showToast(loadingText)

                    it.printStackTrace()
                },
                Action {
                    view!!.hideLoading()
                }
            )

        disposables!!.add(disposable)
    }

    fun attachView(view: FeedbackView) {
        this.view = view
        this.disposables = CompositeDisposable()
        this.context = view.context
    }

    override fun detach() {
        disposables!!.dispose()
    }
}
