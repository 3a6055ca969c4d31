/*
 * Groups the images MediaFileLoader.getImages returns into VirtualFolder buckets, one per
 * formatted modified date, on the io scheduler, and shows them on the main thread through
 * AddImageView. Each image is marked checked if its path appears in the list given to loadFiles. A
 * bucket's isSelectedAll stays true only while every image in it is checked. Buckets come back
 * sorted by date string in descending order. attachView must precede loadFiles, since the
 * CompositeDisposable and view are used through !!.
 */
package com.calleza.redfile.presenter

import android.annotation.SuppressLint
import com.calleza.redfile.contract.AddImageView
import com.calleza.redfile.contract.ImageFolderContract
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.VirtualFolder
import com.calleza.redfile.util.DateUtil
import com.calleza.redfile.util.MediaFileLoader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class ImageFolderPresenter: ImageFolderContract{

    @SuppressLint("StaticFieldLeak")
    private var view: AddImageView?= null
    private var disposables: CompositeDisposable?= null

    override fun loadFiles(globalList: ArrayList<FileInfo>){
        val disposable = Observable.just(globalList)
                .map(FileListFunction())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view!!.showFolders(it)
                }, FileListErrorConsumer)
        disposables!!.add(disposable)
    }

    /**
     * Inner so it can call the presenter's findFolderForFile.
     */
    inner class FileListFunction : Function<ArrayList<FileInfo>, ArrayList<VirtualFolder>> {
        override fun apply(it: ArrayList<FileInfo>): ArrayList<VirtualFolder> {
            val folders = ArrayList<VirtualFolder>()
            val files = MediaFileLoader.getImages()
            for (file in files) {
                // Reset first, so only paths in the list passed to loadFiles end up checked.
                file.isCheck = false
                for (selectedFile in it) {
                    if (file.path == selectedFile.path) {
                        file.isCheck = true
                        break
                    }
                }
                val folder = findFolderForFile(file, folders)
                folder.fileInfos.add(file)
                // A new bucket starts with isSelectedAll true, and one unchecked image clears it
                // for good. For example, three images with two checked give false.
                if (!file.isCheck) {
                    folder.isSelectedAll = false
                }
            }

            folders.sortWith(FileDateComparator)

            return folders
        }
    }

    private fun findFolderForFile(file: FileInfo, list: ArrayList<VirtualFolder>): VirtualFolder {
        // Returns the first bucket whose date starts with the image's formatted date; otherwise it
        // creates and appends one, scanning the buckets linearly for each image.
        val date = DateUtil.formatDate(file.modifiedTime)
        for (folder in list) {
            if (folder.date!!.startsWith(date)) {
                return folder
            }
        }
        val folder = VirtualFolder()
        folder.date = date
        folder.isSelectedAll = true
        list.add(folder)
        return folder
    }

    object FileListErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }

    internal object FileDateComparator : Comparator<VirtualFolder> {
        override fun compare(o1: VirtualFolder, o2: VirtualFolder): Int {
            // Inverts compareTo, so if o1.date sorts after o2.date the result is -1 and o1 comes
            // first.
            val result = o1.date!!.compareTo(o2.date!!)
            if (result > 0) {
                return -1
            } else if (result < 0) {
                return 1
            }
            return 0
        }
    }

    override fun attachView(view: AddImageView) {
        this.view = view
        disposables = CompositeDisposable()
        view.getContext()
    }

    override fun detachView() {
        disposables!!.clear()
    }
}
