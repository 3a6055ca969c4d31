/*
 * Searches file names for a file-browser view and refreshes it from a shared event bus. search
 * lists one folder's direct children, filters them by substring when text is non-empty and flags
 * entries already in a selection list. searchFiles lists the direct children of a root path that
 * contain the text, with a loading message shown meanwhile. Both do their work on an IO thread and
 * deliver to the view on the main thread. attachView must come first, and detachView disposes
 * everything it set up.
 */
package com.calleza.redfile.presenter

import android.content.Context
import android.text.TextUtils
import com.calleza.redfile.R
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.contract.FileView
import com.calleza.redfile.contract.SearchPresenterBase
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.VisibleFileFilter
import com.calleza.redfile.util.RxBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File

class SearchPresenter : SearchPresenterBase {

    private var view: FileView? = null
    private var disposables: CompositeDisposable? = null
    private var context: Context? = null

    // Refreshes the view whenever event 20000 is posted on the bus
    private fun subscribeRefreshEvent() {
        val subscribe = RxBus.instance.observe(CommonEvent::class.java).subscribe(object : Consumer<com.calleza.redfile.bean.CommonEvent> {
            @Throws(Exception::class)
            override fun accept(event: com.calleza.redfile.bean.CommonEvent) {
                // No observeOn is applied, so refresh runs on whichever thread the bus emits on.
                if (event.eventId != null && event.eventId!! == CommonEventId.HomeListUpdate) {
                    view!!.refresh()
                }
            }
        })
        disposables!!.add(subscribe)
    }

    override fun search(globalList: java.util.ArrayList<FileInfo>, currentFileInfo: FileInfo, text: String) {
        // Errors go only to ErrorLogger, which leaves the view's list unchanged; there is no
        // loading state to clear.
        val subscription = Observable.just(currentFileInfo)
                .map(NameMatchMapper(currentFileInfo, text, globalList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<java.util.ArrayList<FileInfo>> {
                    @Throws(Exception::class)
                    override fun accept(list: java.util.ArrayList<FileInfo>) {
                        view!!.showFiles(list)
                    }
                }, ErrorLogger)
        disposables!!.add(subscription)
    }

    override fun searchFiles(root: String, text: String) {
        // PathListMapper ignores the emitted text and uses its own copies of root and text.
        val subscription = Observable.just(text)
                .map(PathListMapper(root, text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    @Throws(Exception::class)
                    override fun accept(disposable: Disposable?) {
                        val message = context!!.getString(R.string.toast_file_searching)
                        view!!.showLoading(message)
                    }
                })
                .subscribe(object : Consumer<java.util.ArrayList<FileInfo>?> {
                    @Throws(Exception::class)
                    override fun accept(list: java.util.ArrayList<FileInfo>?) {
                        // The mapper always returns a list, possibly empty, so an empty result
                        // still reaches showSearchResult.
                        if (list != null) {
                            view!!.showSearchResult(list, text)
                        }
                    }
                }, object : Consumer<Throwable?> {
                    @Throws(Exception::class)
                    override fun accept(throwable: Throwable?) {
                        throwable!!.printStackTrace()
                        view!!.hideLoading()
                    }
                }, object : Action {
                    @Throws(Exception::class)
                    override fun run() {
                        // Runs after the single result is delivered, so the loading message is
                        // hidden after showSearchResult; the error handler above hides it too.
                        view!!.hideLoading()
                    }
                })
        disposables!!.add(subscription)
    }

    override fun attachView(view: FileView) {
        this.view = view
        disposables = CompositeDisposable()
        context = this.view!!.context
        // The bus subscription goes into the fresh container, so detachView also stops refreshes.
        subscribeRefreshEvent()
    }

    override fun detachView() {
        disposables!!.dispose()
    }

    // Lists the current folder, keeping entries whose name contains the text and marking those already selected
    private class NameMatchMapper internal constructor(private val currentFileInfo: FileInfo,
                                                       private val text: String,
                                                       private val globalList: java.util.ArrayList<FileInfo>) : Function<FileInfo, java.util.ArrayList<FileInfo>> {
        override fun apply(fileInfo: FileInfo): java.util.ArrayList<FileInfo> {
            // listFiles returns null when the path is not a readable directory, which lists nothing.
            val files = File(currentFileInfo.path).listFiles(VisibleFileFilter()) ?: emptyArray()
            val fileInfos = java.util.ArrayList<FileInfo>()

            // Matching is a case-sensitive substring test on the name alone. Empty text takes the
            // else branch and returns every visible child, so clearing the query restores the full
            // listing.
            if (!TextUtils.isEmpty(text)) {
                for (f in files) {
                    if (f.name.contains(text)) {
                        val fi = FileUtils.getFileInfo(f)
                        // Selection is decided by path equality. The loop stops at the first
                        // match, so the cost grows with children times selected entries.
                        for (selected in globalList) {
                            if (fi.path == selected.path) {
                                fi.isCheck = true
                                break
                            }
                        }
                        fileInfos.add(fi)
                    }
                }
            } else {
                for (f in files) {
                    val fi = FileUtils.getFileInfo(f)
                    for (selected in globalList) {
                        if (fi.path == selected.path) {
                            fi.isCheck = true
                            break
                        }
                    }
                    fileInfos.add(fi)
                }
            }


            return fileInfos
        }
    }

    private class PathListMapper internal constructor(private val root: String, private val text: String) : Function<String, java.util.ArrayList<FileInfo>> {

        override fun apply(s: String): java.util.ArrayList<FileInfo> {
            val fileInfos = java.util.ArrayList<FileInfo>()
            // Only the root's direct children are examined, with no recursion. A root that cannot
            // be listed gives an empty result, and no selection flags are set here.
            for (f in File(root).listFiles(VisibleFileFilter()) ?: emptyArray()) {
                if (f.name.contains(text)) {
                    fileInfos.add(FileUtils.getFileInfo(f))
                }
            }

            return fileInfos
        }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}
