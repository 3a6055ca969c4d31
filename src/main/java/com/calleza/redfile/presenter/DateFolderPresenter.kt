/*
 * Groups the entries returned by MediaFileLoader.getVideos into folders keyed by formatted
 * modification date, marking each entry whose path appears in a caller-supplied selection.
 * loadFolders does the matching, bucketing and newest-first sorting on an IO thread, then hands
 * the folders to the view on the main thread. attachView must run before loadFolders, because it
 * creates the container that each load is added to. detachView disposes that container, which
 * cancels any load still running.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.contract.AddVideoView
import com.calleza.redfile.contract.DateFolderPresenterBase
import com.calleza.redfile.util.DateUtil
import com.calleza.redfile.util.MediaFileLoader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class DateFolderPresenter : DateFolderPresenterBase {

    private var view: AddVideoView? = null
    /**
     * Created anew by each attachView and holds every in-flight load, so that detachView can
     * cancel them together.
     */
    private var disposables: CompositeDisposable? = null

    override fun loadFolders(globalList: java.util.ArrayList<FileInfo>) {
        val subscription = Observable.just(globalList)
                .map(object : Function<java.util.ArrayList<FileInfo>, java.util.ArrayList<com.calleza.redfile.bean.VirtualFolder>> {

                    override fun apply(fileInfos: java.util.ArrayList<FileInfo>): java.util.ArrayList<com.calleza.redfile.bean.VirtualFolder> {
                        val virtualFolders = java.util.ArrayList<com.calleza.redfile.bean.VirtualFolder>()

                        val videos = MediaFileLoader.getVideos()
                        for (info in videos) {
                            // Reset first so that a flag left from an earlier load does not
                            // survive once the path is no longer selected. The inner loop stops at
                            // the first path match, so the cost grows with entries times selected
                            // items.
                            info.isCheck = false
                            for (selected in fileInfos) {
                                if (info.path == selected.path) {
                                    info.isCheck = true
                                    break
                                }
                            }

                            val virtualFolder = findOrCreateFolder(info, virtualFolders)

                            virtualFolder.fileInfos.add(info)
                            // isSelectedAll is only cleared in this file, never set, so a folder
                            // keeps its starting value only if every entry added to it was
                            // checked.
                            if (!info.isCheck) {
                                virtualFolder.isSelectedAll = false
                            }

                        }

                        virtualFolders.sortWith(DateComparator)
                        return virtualFolders
                    }

                    // Groups files by their formatted modification date
                    private fun findOrCreateFolder(info: FileInfo, virtualFolders: java.util.ArrayList<com.calleza.redfile.bean.VirtualFolder>): com.calleza.redfile.bean.VirtualFolder {
                        val lm = info.modifiedTime
                        val date = DateUtil.formatDate(lm)
                        for (folder in virtualFolders) {
                            // Linear prefix match on the formatted string. date is non-null here
                            // because every folder in the list is given one when it is created
                            // below.
                            if (folder.date!!.startsWith(date)) {
                                return folder
                            }
                        }

                        val newFolder = com.calleza.redfile.bean.VirtualFolder()
                        newFolder.date = date
                        virtualFolders.add(newFolder)
                        return newFolder
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<java.util.ArrayList<com.calleza.redfile.bean.VirtualFolder>> {
                    @Throws(Exception::class)
                    override fun accept(list: java.util.ArrayList<com.calleza.redfile.bean.VirtualFolder>) {
                        // Runs on the main thread. A failure in the map skips this and goes to
                        // ErrorLogger, so the view gets no update.
                        view!!.showFolders(list)
                    }
                }, ErrorLogger)
        disposables!!.add(subscription)
    }

    override fun attachView(view: AddVideoView) {
        this.view = view
        disposables = CompositeDisposable()
        this.view!!.context
    }

    override fun detachView() {
        disposables!!.dispose()
    }

    // Newest date first
    private object DateComparator : Comparator<com.calleza.redfile.bean.VirtualFolder> {
        override fun compare(folder1: com.calleza.redfile.bean.VirtualFolder, folder2: com.calleza.redfile.bean.VirtualFolder): Int {
            val s1 = folder1.date
            val s2 = folder2.date
            // This is a plain string comparison, and the sign is flipped below. For the strings
            // "b" and "a", r is positive and the result is -1, so "b" sorts first.
            val r = s1!!.compareTo(s2!!)

            return if (r > 0) {
                -1
            } else if (r < 0) {
                1
            } else {
                0
            }
        }
    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

}
