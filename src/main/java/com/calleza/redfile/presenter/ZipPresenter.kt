/*
 * Handles the zip action by summing the selected files' sizes on the io scheduler behind a loading
 * indicator, then reports the total to the view through onZipComplete. attachView must come first,
 * since it creates the composite and stores the view and context that the other methods
 * dereference with !!.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.contract.EncFileView
import com.calleza.redfile.contract.ZipContract
import com.calleza.redfile.bean.FileInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ZipPresenter : ZipContract {

    private var disposables: CompositeDisposable? = null
    private var view: EncFileView? = null
    private var context: Context? = null

    /**
     * Timeout notice on the main thread, cancelled together with other work when detachView
     * disposes the composite.
     */
    fun notifyAfterDelay(delay: Long) {
        Observable.timer(delay, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view!!.onTimeout()
            }.also { disposables!!.add(it) }
    }

    /**
     * The total reaches onZipComplete before onComplete hides the loading. An error hides the
     * loading without any total.
     */
    override fun zipFiles(fileInfos: ArrayList<FileInfo>) {
        Observable.just(fileInfos)
            .map(TotalSizeMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view!!.showLoading(context!!.getString(R.string.toast_file_ziping))
            }.subscribe({
                view!!.onZipComplete(it)
            }, {
                it.printStackTrace()
                view!!.hideLoading()
            }, { view!!.hideLoading() })
            .also { disposables!!.add(it) }
    }

    override fun attachView(view: EncFileView) {
        this.view = view
        disposables = CompositeDisposable()
        context = view.context
    }

    override fun detachView() {
        disposables!!.dispose()
    }
}
