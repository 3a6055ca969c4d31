/*
 * Carries out file actions for a home file list (rename, unzip, delete, filter a folder's
 * children, search a root folder) and pushes the results back to the attached HomeFilesView.
 * attachView must be called first: it creates the CompositeDisposable, caches the Context and
 * starts the RxBus listener, and later calls dereference these with !!. Except for rename, which
 * runs on the caller's thread, each action wraps one value in Observable.just, does the disk work
 * in a private Function on the io scheduler, then updates the view on the main thread. detachView
 * disposes the container, which ends the bus listener and any pending work.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.contract.HomeFilesView
import com.calleza.redfile.contract.FileOperationContract
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.util.VisibleFileFilter
import com.calleza.redfile.util.ZipUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File

class HomeFilesPresenter : FileOperationContract {

    private var context: Context? = null
    private var fileView: HomeFilesView? = null
    private var disposables: CompositeDisposable? = null

    override fun attachView(view: HomeFilesView) {
        this.fileView = view
        this.disposables = CompositeDisposable()
        this.context = view.getContext()

        subscribeEvents()
    }

    private fun subscribeEvents() {
        // Only CommonEvent instances reach this subscriber, and ids other than the two handled
        // below are ignored.
        val disposable = RxBus.instance.observe(CommonEvent::class.java)
                .subscribe { event: CommonEvent ->
                    // 20000 refreshes the current list, 10001 reloads it
                    when (event.eventId) {
                        CommonEventId.HomeListUpdate -> fileView!!.refreshFiles()
                        CommonEventId.EventLoginSuccess -> fileView!!.reloadFiles()
                    }
                }
        disposables!!.add(disposable)
    }

    override fun detachView() {
        disposables!!.dispose()
    }

    override fun renameFile(fileInfo: FileInfo, newFile: File) {
        val oldFile = File(fileInfo.path)
        // renameTo reports failure by returning false rather than throwing, so failure is handled
        // by the else branch.
        val ok = oldFile.renameTo(newFile)
        if (ok) {
            // The FileInfo is updated in place, so anything that holds this object sees the new
            // name and path.
            fileInfo.name = newFile.name
            fileInfo.path = newFile.path
            FileUtils.notifyMediaScanner(context!!, newFile)
            fileView!!.refreshFiles()
        } else {
            ToastUtils.showToast(context!!.getString(R.string.toast_rename_fail))
        }
    }

    override fun unzipFile(fileInfo: FileInfo) {
        // This is computed on the calling thread before the stream starts, and becomes the target
        // folder passed to UnzipMapper.
        val baseFile = FileUtils.getSafeBaseFile(fileInfo)
        val disposable = Observable.just(fileInfo)
                .map(UnzipMapper(fileInfo, baseFile))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { fileView!!.showLoading(context!!.getString(R.string.toast_unziping)) }
                .subscribe({ unzipped -> if (unzipped) fileView!!.refreshFiles() },
                        { e -> e.printStackTrace();fileView!!.hideLoading() },
                        { fileView!!.hideLoading() })
        disposables!!.add(disposable)
    }

    override fun deleteFiles(fileInfos: ArrayList<FileInfo>) {
        val disposable = Observable.just(fileInfos)
                .map(DeleteFilesMapper.instance)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { fileView!!.showLoading(context!!.getString(R.string.toast_file_moving)) }
                .subscribe({ delDone -> if (delDone) fileView!!.refreshFiles() },
                        { e -> e.printStackTrace();fileView!!.hideLoading() },
                        { fileView!!.hideLoading() })
        disposables!!.add(disposable)
    }

    private class UnzipMapper(private val info: FileInfo, private val file: File) : Function<FileInfo, Boolean> {
        @Throws(Exception::class)
        override fun apply(fileInfo: FileInfo): Boolean {
            // The apply argument is ignored and the archive path comes from the constructor's
            // info. The mapper returns true whenever extraction finishes without throwing.
            ZipUtils.extractZipFile(info.path, file.path)
            return true
        }
    }

    private class DeleteFilesMapper : Function<ArrayList<FileInfo>, Boolean> {
        @Throws(Exception::class)
        override fun apply(files: ArrayList<FileInfo>): Boolean {
            // Files are deleted one at a time. An exception on one stops the loop, leaves the
            // later entries in place and sends the error to the subscriber.
            for (fileInfo in files) {
                val file = File(fileInfo.path)
                FileUtils.deleteIfExists(file)
            }
            return true
        }

        companion object {
            /**
             * The mapper keeps no state, so one shared instance serves every deleteFiles call.
             */
            val instance = DeleteFilesMapper()
        }
    }

    override fun filterChildren(currentFileInfo: FileInfo, text: String) {
        val disposable = Observable.just(currentFileInfo)
                .map(ListChildrenMapper(currentFileInfo, text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ infos -> fileView!!.showFiles(infos) }, PrintStackConsumer.instance)
        disposables!!.add(disposable)
    }

    private class PrintStackConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }

        companion object {
            /**
             * This consumer has no state, so a single shared instance is reused as the error
             * handler.
             */
            val instance = PrintStackConsumer()
        }
    }

    private class ListChildrenMapper(private val info: FileInfo, private val text: String) : Function<FileInfo, ArrayList<FileInfo>> {
        @Throws(Exception::class)
        override fun apply(fileInfo: FileInfo): ArrayList<FileInfo> {
            // listFiles returns null when the path cannot be listed as a directory, and the elvis
            // turns that into an empty result.
            val children = File(info.path).listFiles(VisibleFileFilter()) ?: emptyArray()
            val retList = ArrayList<FileInfo>()
            if (!text.isEmpty()) {
                for (file in children) {
                    // contains is case-sensitive: text "doc" matches "mydoc.txt" but not
                    // "Doc.pdf".
                    if (file.name.contains(text)) {
                        retList.add(FileUtils.getFileInfo(file))
                    }
                }
            } else {
                // Empty text lists every visible child with no filtering.
                for (file in children) {
                    retList.add(FileUtils.getFileInfo(file))
                }
            }
            return retList
        }
    }

    override fun searchFiles(root: String, text: String) {
        val disposable = Observable.just(text)
                .map(SearchFilesMapper(root, text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { fileView!!.showLoading(context!!.getString(R.string.toast_file_searching)) }
                .subscribe({ infos -> if (infos != null) fileView!!.showSearchResults(infos, text) },
                        { e -> e.printStackTrace();fileView!!.hideLoading() },
                        { fileView!!.hideLoading() })
        disposables!!.add(disposable)
    }

    private class SearchFilesMapper(private val root: String, private val text: String) : Function<String, ArrayList<FileInfo>> {
        @Throws(Exception::class)
        override fun apply(s: String): ArrayList<FileInfo> {
            val infos = ArrayList<FileInfo>()
            // Only the direct children of root are checked, and subfolders are not searched.
            val files = File(root).listFiles(VisibleFileFilter()) ?: emptyArray()
            for (file in files) {
                if (file.name.contains(text)) {
                    infos.add(FileUtils.getFileInfo(file))
                }
            }
            return infos
        }
    }
}
