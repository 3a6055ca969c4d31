/*
 * Asks the server for the current version with platformType android. When the response reports
 * success and carries a non-empty version, it shows that version through the attached
 * VersionContractView. attachView must run first, since the view and CompositeDisposable are used
 * through !!. detachView disposes a pending request.
 */
package com.calleza.redfile.presenter

import android.annotation.SuppressLint
import android.text.TextUtils
import com.calleza.redfile.contract.VersionContractPresenter
import com.calleza.redfile.contract.VersionContractView
import com.calleza.redfile.bean.BaseEntity
import com.calleza.redfile.net.ApiManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class VersionPresenter: VersionContractPresenter{

    @SuppressLint("StaticFieldLeak")
    private var view: VersionContractView?= null
    private var disposables: CompositeDisposable?= null

    override fun checkVersion() {
        val map: MutableMap<String, String> = HashMap()
        map["platformType"] =  "android"

        // Holds each success emission back 300 ms, while errors are not delayed by this overload
        // of delay.
        val subscription = ApiManager.getInstance().getApi()!!
                .getVersion(map)
                .delay(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it: BaseEntity ->
                    if (it.isSuccess()) {
                        // An exception thrown here, such as when data is null, is routed by RxJava
                        // to VersionErrorConsumer instead of escaping the subscriber.
                        val data = it.data!!
                        val version = data["version"].asString
                        if (!TextUtils.isEmpty(version)) {
                            view!!.showVersion(version)
                        }
                    }
                }, VersionErrorConsumer)

        disposables!!.add(subscription)
    }

    override fun attachView(view: VersionContractView) {
        this.view = view
        disposables = CompositeDisposable()
        view.getContext()
    }

    override fun detachView() {
        disposables!!.clear()
    }

    object VersionErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }
}
