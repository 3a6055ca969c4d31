/*
 * Lists files in a single directory on the io scheduler and hands the results to the attached
 * FileListView on the main thread. searchFiles filters the current folder's visible files by a
 * name substring and marks those already in the caller's selection list. searchDirectory filters
 * the visible files under a root path and wraps the work with a toast and hideLoading calls.
 * attachView must run before either search, since both use the view and the CompositeDisposable it
 * sets through !!. detachView disposes pending searches so their results are not delivered.
 */
package com.calleza.redfile.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import com.calleza.redfile.R
import com.calleza.redfile.contract.FileListView
import com.calleza.redfile.contract.FileSearchContractPresenter
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.VisibleFileFilter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File

class FileSearchPresenter :FileSearchContractPresenter {

    @SuppressLint("StaticFieldLeak")
    private var view: FileListView?= null
    private var disposables: CompositeDisposable?= null
    private var context: Context?= null

    override fun searchFiles(globalList: ArrayList<FileInfo>, currentFileInfo: FileInfo, text: String) {
        // Each call starts a new, independent search, and an earlier one still running is not
        // cancelled, so its results can still arrive.
        val disposable = Observable.just(currentFileInfo)
                .map(SearchByNameFunction(text, globalList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view!!.showFiles(it)
                }, SearchErrorConsumer)
        disposables!!.add(disposable)
    }

    /**
     * Returns the visible entries of the given directory, not the contents of its subfolders, with
     * isCheck set where a path matches an entry of globalFiles. Matching uses case-sensitive
     * String.contains, and empty text keeps every entry. For example, with text "a", entries a.txt
     * and b.txt, and a.txt's path in globalFiles, the result is only a.txt with isCheck true.
     */
    class SearchByNameFunction(
            private val text: String,
            private val globalFiles: ArrayList<FileInfo>) : Function<FileInfo, ArrayList<FileInfo>> {
        override fun apply(it: FileInfo): ArrayList<FileInfo> {
            // listFiles gives null when the path is not a readable directory, and that case yields
            // an empty result.
            val files = File(it.path).listFiles(VisibleFileFilter()) ?: emptyArray()
            val temp = ArrayList<FileInfo>()

            if (!TextUtils.isEmpty(text)) {
                for (file in files) {
                    if (file.name.contains(text)) {
                        val fileInfo = FileUtils.getFileInfo(file)
                        for (selected in globalFiles) {
                            if (fileInfo.path == selected.path) {
                                fileInfo.isCheck = true
                                break
                            }
                        }
                        temp.add(fileInfo)
                    }
                }
            } else {
                for (file in files) {
                    val fileInfo = FileUtils.getFileInfo(file)
                    for (selected in globalFiles) {
                        if (fileInfo.path == selected.path) {
                            fileInfo.isCheck = true
                            break
                        }
                    }
                    temp.add(fileInfo)
                }
            }

            return temp
        }
    }

    object SearchErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Uses the same name filter as SearchByNameFunction but over root. It ignores the emitted
     * value and never marks selection.
     */
    class SearchByRootFunction(private val root: String, private val text: String) : Function<String, ArrayList<FileInfo>> {
        override fun apply(it: String): ArrayList<FileInfo> {
            val files = File(root).listFiles(VisibleFileFilter()) ?: emptyArray()
            val temp = ArrayList<FileInfo>()

            for (file in files) {
                if (file.name.contains(text)) {
                    temp.add(FileUtils.getFileInfo(file))
                }
            }

            return temp
        }
    }

    override fun searchDirectory(root: String, text: String){
        val d = Observable.just(text)
                .map(SearchByRootFunction(root, text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable>{
                    override fun accept(disposable: Disposable) {
                        val loading = context!!.getString(R.string.toast_file_searching)
                        view!!.showToast(loading)
                    }
                })
                .subscribe(object : Consumer<ArrayList<FileInfo> >{
                    override fun accept(files: ArrayList<FileInfo>) {
                        if (files != null) {
                            view!!.showSearchResults(files!!, text)
                        }
                    }
                }, object : Consumer<Throwable>{
                    override fun accept(throwable: Throwable) {
                        throwable.printStackTrace()
                        // hideLoading is called on both error and completion, so the loading state
                        // ends either way.
                        view!!.hideLoading()
                    }
                }, object : Action{
                    override fun run() {
                        view!!.hideLoading()
                    }
                })
        disposables!!.add(d)
    }

    override fun attachView(view: FileListView) {
        this.view = view
        disposables = CompositeDisposable()
        this.context = view.getContext()
    }

    override fun detachView() {
        // clear disposes the searches but keeps the container usable, and attachView replaces it
        // with a new one anyway.
        disposables!!.clear()
    }

}
