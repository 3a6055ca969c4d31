/*
 * Handles a decryption screen's file actions: decrypting with a typed key or with the logged-in
 * account's wrapped key, renaming, deleting, and a delayed timeout notice. Heavy work runs on
 * RxJava background schedulers, and results reach the attached view on the Android main thread.
 * attachView must run first, because it sets the view, the context and the shared composite that
 * later calls use through !!. Disposing that composite cancels all running work at once.
 */
package com.calleza.redfile.presenter

import android.content.Context
import android.text.TextUtils
import com.calleza.developer.cpk.CpkManager
import com.calleza.redfile.R
import com.calleza.redfile.contract.DecFileView
import com.calleza.redfile.contract.FileActionContract
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.AesUtil
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.KeyUtil
import com.calleza.redfile.util.format.RedFileReader
import com.calleza.redfile.util.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class FileActionPresenter : FileActionContract {

    private var disposables: CompositeDisposable? = null
    private var view: DecFileView? = null
    private var context: Context? = null


    /**
     * Calls onTimeout on the main thread after delay milliseconds, unless the composite is
     * disposed first.
     */
    fun notifyAfterDelay(delay: Long) {
        Observable.timer(delay, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view!!.onTimeout()
            }.also { disposables!!.add(it) }
    }

    override fun dispose() {
        // Once disposed, the composite also disposes any subscription added later, until
        // attachView replaces it.
        disposables!!.dispose()
    }

    /**
     * Decrypts the data after the header into a temp file, using a key derived from the typed
     * text. On completion the view gets both the temp file and the target file, and this method
     * does not move the temp file itself.
     */
    override fun decryptFile(fileInfo: FileInfo, inputKey: String) {
        val tempPath = FileUtils.getTempPath()
        val keyRaw = KeyUtil.deriveKey(inputKey.toByteArray())
        val redFileInfo = RedFileReader.readHeader(File(fileInfo.path))
        // A file that does not parse as a RedFile is reported before any decryption stream starts.
        if (redFileInfo == null) {
            view!!.onDecryptError()
            return
        }
        val decryptedPath = FileUtils.getDecryptedPath(fileInfo)
        val offset = redFileInfo.redfileHeaderLen
        // When onSubscribe is supplied explicitly, nothing is requested by default, so
        // UnboundedRequestConsumer asks for Long.MAX_VALUE to let progress items flow.
        AesUtil.decryptFile(fileInfo.path, tempPath, keyRaw, offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged(DecryptProgressMapper)
            .subscribe({
                view!!.onProgress(it)
            }, {
                // Removes the partial temp output before reporting the error.
                FileUtils.deleteIfExists(File(tempPath))
                view!!.onDecryptError()
                it.printStackTrace()
            }, {
                val tempFile = File(tempPath)
                val decFile = File(decryptedPath)
                view!!.onDecryptComplete(tempFile, decFile)
            }, UnboundedRequestConsumer)
            .also { disposables!!.add(it) }
    }

    override fun renameFile(fileInfo: FileInfo, newFile: File) {
        val oldFile = File(fileInfo.path)
        // Runs on the caller's thread. On success the same FileInfo object is updated in place,
        // and on failure only a toast is shown.
        if (oldFile.renameTo(newFile)) {
            fileInfo.name = newFile.name
            fileInfo.path = newFile.path
            FileUtils.notifyMediaScanner(context!!, newFile)
            view!!.onFileUpdated(fileInfo)
        } else {
            ToastUtils.instance.show(context!!.getString(R.string.toast_rename_fail))
        }
    }

    /**
     * onNext, and with it onFileDeleted, arrives before onComplete hides the loading. An error
     * hides the loading without calling onFileDeleted.
     */
    override fun deleteFile(fileInfo: FileInfo) {
        Observable.just(fileInfo)
            .map(DeleteFileMapper(fileInfo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view!!.showLoading(context!!.getString(R.string.toast_file_moving))
            }
            .subscribe({
                if (it) view!!.onFileDeleted()
            }, {
                it.printStackTrace()
                view!!.hideLoading()
            }, {
                view!!.hideLoading()
            }).also { disposables!!.add(it) }
    }

    /**
     * The header maps account ids to wrapped keys, and CpkManager unwraps the entry for
     * acctLogged. From there the steps match decryptFile.
     */
    override fun decryptWithAccount(fileInfo: FileInfo, acctLogged: String) {
        val info = RedFileReader.readHeader(File(fileInfo.path))
        if (info == null) {
            view!!.onDecryptError()
            return
        }
        val redfileIdEnvMap = info.redfileIdEnvMap
        // Stays empty if no entry matches or the matching value is empty, and both cases end in
        // onDecryptError.
        var encKey = ""
        redfileIdEnvMap.forEach { (key, value) ->
            if (key == acctLogged) {
                encKey = value
            }
        }
        if (TextUtils.isEmpty(encKey)) {
            view!!.onDecryptError()
            return
        }
        // The catch covers only synchronous failures such as account init or key unwrapping.
        // Errors inside the stream go to its onError.
        try {
            CpkManager.getInstance().initAccount(context, acctLogged)
            val rawKey = CpkManager.getInstance().decryptKey(encKey)
            val tempPath = FileUtils.getTempPath()
            val decryptedPath = FileUtils.getDecryptedPath(fileInfo)
            AesUtil.decryptFile(fileInfo.path, tempPath, rawKey, info.redfileHeaderLen)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged(ProgressPercentMapper)
                .subscribe({
                    view!!.onProgress(it)
                }, {
                    FileUtils.deleteIfExists(File(tempPath))
                    view!!.onDecryptError()
                    it.printStackTrace()
                }, {
                    val tempFile = File(tempPath)
                    val decFile = File(decryptedPath)
                    view!!.onDecryptComplete(tempFile, decFile)
                }, UnboundedSubscribeConsumer)
                .also { disposables!!.add(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.onDecryptError()
        }
    }


    override fun attachView(view: DecFileView) {
        this.view = view
        disposables = CompositeDisposable()
        context = view.context
    }

    override fun detachView() {
        disposables!!.dispose()
    }
}
