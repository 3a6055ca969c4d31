/*
 * Renames and deletes a file described by a FileInfo on behalf of an attached view. Renaming runs
 * synchronously on the caller's thread; on success it updates the FileInfo in place, notifies the
 * media scanner and hands the same object to onRenamed. Deletion runs on the io scheduler through
 * FileDeleteMapper, with results delivered on the main thread. attachView must come before either
 * call, because view, context and disposables are read with !!.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.contract.FileContract
import com.calleza.redfile.contract.FileInfoView
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File

class FileRenamePresenter : FileContract {

    private var view: FileInfoView? = null
    private var disposables: CompositeDisposable? = null
    private var context: Context? = null

    fun renameFile(fileInfo: FileInfo, newFile: File) {
        // renameTo reports failure by returning false rather than throwing. A false result
        // therefore leaves fileInfo untouched and only shows a toast.
        val result = File(fileInfo.path).renameTo(newFile)
        if (result) {
            fileInfo.name = newFile.name
            fileInfo.path = newFile.path
            FileUtils.notifyMediaScanner(context!!, newFile)
            view!!.onRenamed(fileInfo)
        } else {
            val messaage = context!!.getString(R.string.toast_rename_fail)
            ToastUtils.showMessage(messaage)
        }
    }

    fun deleteFile(fileInfo: FileInfo) {
        var disposable = Observable.just(fileInfo)
            .map(FileDeleteMapper(fileInfo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // This runs at subscription, on the thread that calls subscribe, so the loading
                // text appears before the io work starts.
                val loadingText = context!!.getString(R.string.toast_file_moving)
                view!!.showLoading(loadingText)
            }
            .subscribe(
                Consumer {
                    // The mapper returns true after the delete attempt, so onDeleted is called
                    // whenever the mapping finishes without throwing.
                    if (it) view!!.onDeleted()
                },
                Consumer {
                    it.printStackTrace()
                    view!!.hideLoading()
                },
                Action {
                    view!!.hideLoading()
                }
            )

        disposables!!.add(disposable)
    }

    fun attachView(view: FileInfoView) {
        this.view = view
        this.disposables = CompositeDisposable()
        this.context = view.context
    }

    override fun detach() {
        disposables!!.dispose()
    }

    // Deletes the file of the FileInfo given at construction; the mapped item itself is ignored.
    class FileDeleteMapper(fileInfo: FileInfo) : Function<FileInfo, Boolean> {

        private val fileInfo: FileInfo

        init {
            this.fileInfo = fileInfo
        }

        override fun apply(file: FileInfo): Boolean {
            FileUtils.deleteIfExists(File(fileInfo.path))

            return true
        }
    }
}
