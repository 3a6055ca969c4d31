/*
 * Carries out per-file actions for a view: a delayed dismiss, an in-place rename and a background
 * delete. Rename runs synchronously on the calling thread. Dismiss and delete are Rx chains
 * delivered on the main thread and tracked in a CompositeDisposable. attachView must be called
 * first, since it creates that container and captures the context used for strings, toasts and the
 * media scanner; detachView disposes every pending chain.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.contract.FileOperationView
import com.calleza.redfile.contract.FilePresenterBase
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class FileOperationPresenter : FilePresenterBase {

    private var view: FileOperationView? = null
    private var disposables: CompositeDisposable? = null
    private var context: Context? = null

    override fun dismissAfterDelay(delay: Long) {
        // Observable.timer emits once after delay milliseconds. Disposing before then, for example
        // through detachView, stops the dismiss.
        val subscribe = Observable.timer(delay, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Long> {
            @Throws(Exception::class)
            override fun accept(aLong: Long) {
                view!!.dismiss()
            }
        })
        disposables!!.add(subscribe)
    }

    override fun renameFile(fileInfo: FileInfo, newFile: File) {

        val old = File(fileInfo.path)
        // renameTo reports failure as false rather than throwing. On success the same FileInfo
        // object is updated in place, so anything holding it sees the new name and path before the
        // view is told.
        if (old.renameTo(newFile)) {
            fileInfo.name = newFile.name
            fileInfo.path = newFile.path
            FileUtils.notifyMediaScanner(context!!, newFile)
            view!!.onRenamed(fileInfo)
        } else {
            val msg = context!!.getString(R.string.toast_rename_fail)
            ToastUtils.showToast(msg)
        }
    }

    override fun deleteFile(fileInfo: FileInfo) {
        val subscription = Observable.just(fileInfo)
                .map(FileDeleteMapper(fileInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    @Throws(Exception::class)
                    override fun accept(disposable: Disposable?) {
                        val message = context!!.getString(R.string.toast_file_moving)
                        view!!.showLoading(message)
                    }
                })
                .subscribe(object : Consumer<Boolean> {
                    @Throws(Exception::class)
                    override fun accept(deleted: Boolean) {
                        if (deleted) {
                            view!!.onDeleted()
                        }
                    }
                }, object : Consumer<Throwable?> {
                    @Throws(Exception::class)
                    override fun accept(throwable: Throwable?) {
                        throwable!!.printStackTrace()
                        // Both this error path and completion hide the loading message. Because
                        // just emits one item, completion follows onDeleted on success.
                        view!!.hideLoading()
                    }
                }, object : Action {
                    @Throws(Exception::class)
                    override fun run() {
                        view!!.hideLoading()
                    }
                })
        disposables!!.add(subscription)
    }

    override fun attachView(view: FileOperationView) {
        this.view = view
        disposables = CompositeDisposable()
        this.context = this.view!!.context
    }

    override fun detachView() {
        disposables!!.dispose()
    }

    private class FileDeleteMapper internal constructor(private val fileInfo: FileInfo) : Function<FileInfo, Boolean> {

        fun deleteFile(info: FileInfo): Boolean {
            // Uses the FileInfo captured at construction, which in deleteFile above is the same
            // object the stream emits. The result of deleteIfExists is not inspected, so every run
            // that does not throw reports true.
            FileUtils.deleteIfExists(File(fileInfo.path))

            return true
        }

        override fun apply(fileInfo: FileInfo): Boolean {
            return deleteFile(fileInfo)
        }
    }
}
