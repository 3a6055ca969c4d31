/*
 * Runs file-manager work for an EncryptView: size totals, deletion, renaming, delayed callbacks
 * and two encryption flows. File work runs on RxJava io or computation schedulers, and results are
 * delivered on the Android main thread. attachView must come first, because it sets the view,
 * context and CompositeDisposable that the other methods dereference with !!. Each encryption
 * resolves its source, optionally zipping it, builds a header with RedFileEncoder, then streams
 * AesUtil.encryptFile into a temp path. Every subscription, nested ones included, goes into the
 * shared composite, so detachView cancels all in-flight work.
 */
package com.calleza.redfile.presenter

import android.content.Context
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.contract.EncryptView
import com.calleza.redfile.contract.FileManagerContract
import com.calleza.redfile.util.AesUtil
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.KeyUtil
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.util.format.EncryptionType
import com.calleza.redfile.util.format.RedFileEncoder
import com.calleza.redfile.util.format.RedFileReader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Presenter of file manager, in mvp pattern.
 */
class FileManagerPresenter : FileManagerContract {
    /**
     * Each attachView creates a new one. A disposed CompositeDisposable immediately disposes
     * anything added to it, so work started after detachView is cancelled until attachView runs
     * again.
     */
    private var disposables: CompositeDisposable? = null
    private var view: EncryptView? = null
    private var context: Context? = null

    /**
     * Emits once after delay milliseconds on the computation scheduler, then calls
     * onDelayedCallback on the main thread.
     */
    override fun notifyAfterDelay(delay: Long) {
        val disposable = Observable.timer(delay, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view!!.onDelayedCallback()
            }
        disposables!!.add(disposable)
    }

    fun dispose() {
        disposables!!.dispose()
    }

    /**
     * doOnSubscribe sits below subscribeOn, so showLoading runs on the calling thread before the
     * sum starts on io. The single size value arrives first, then completion hides the loading; an
     * error also hides it.
     */
    override fun calculateSize(files: ArrayList<FileInfo>) {
        val disposable = Observable.just(files)
            .map(SizeSumMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view!!.showLoading(context!!.getString(R.string.toast_file_ziping))
            }
            .subscribe({ size ->
                view!!.onSizeReady(size)
            }, { throwable ->
                throwable.printStackTrace()
                view!!.hideLoading()
            }, {
                view!!.hideLoading()
            })
        disposables!!.add(disposable)
    }

    /**
     * Encrypts for a list of accounts. A fresh random key encrypts the data, and
     * buildAccountKeyMap combines that key with the bundled public key asset and the accounts into
     * the key map of the SM2 header.
     */
    override fun encryptAddressBook(
        fileInfos: ArrayList<FileInfo>,
        fileName: String,
        accounts: ArrayList<String>,
        useZip: Boolean
    ) {
        val destZipPath = FileUtils.getArchivePath()
        val tempEncryptPath = FileUtils.getTempPath()
        val encryptedPath = FileUtils.getEncryptedPath(fileName)

        val disposable = Observable.just(useZip)
            .map(SourceFileResolver(useZip, fileInfos, destZipPath))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fileInfo ->
                val key = KeyUtil.generateRandomKey()

                // This block runs on the main thread because observeOn comes before subscribe. An
                // exception here, such as a null publicKey at !!, goes to the error lambda below
                // and is reported as onZipError.
                val publicKey = RedFileReader.readAsset(context!!, "9007.pkm")
                // 获取keyMap
                val keyMap = KeyUtil.buildAccountKeyMap(key, publicKey!!, accounts)
                val headerBytes =
                    RedFileEncoder().encodeFile(fileInfo, EncryptionType.SM2, null, null, useZip, keyMap)

                // On error the partial temp file is deleted. On completion the view receives the
                // temp file and the final encrypted path. This inner subscription is tracked so
                // that detachView can stop it.
                val cipher = AesUtil.encryptFile(fileInfo, tempEncryptPath, key, headerBytes)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinct(ProgressPercentMapper)
                    .subscribe({ progressBean ->
                        view!!.onEncryptProgress(progressBean)
                    }, { throwable ->
                        FileUtils.deleteIfExists(File(tempEncryptPath))
                        view!!.onEncryptError()
                        throwable.printStackTrace()
                    }, {
                        view!!.onEncryptComplete(File(tempEncryptPath), File(encryptedPath))
                    }, RequestAllSubscriber)
                disposables!!.add(cipher)
            }, { throwable ->
                FileUtils.deleteIfExists(File(destZipPath))
                // Reached when resolving the source fails, with or without zipping, and when the
                // success block above throws.
                view!!.onZipError()
                throwable.printStackTrace()
            })

        disposables!!.add(disposable)
    }

    /**
     * Password flow: the header is written as AES256 with encKey and tips, and the body is
     * encrypted with a key derived from encKey.
     */
    override fun encryptFiles(
        fileInfos: ArrayList<FileInfo>,
        fileName: String,
        encKey: String,
        tips: String,
        useZip: Boolean
    ) {
        val destZipPath = FileUtils.getArchivePath()
        val tempEncryptPath = FileUtils.getTempPath()
        val encryptedPath = FileUtils.getEncryptedPath(fileName)

        val disposable = Observable.just(useZip)
            .map(ZipSourceResolver(useZip, fileInfos, destZipPath))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fileInfo ->
                // 生成headerBytes
                val headerBytes =
                    RedFileEncoder().encodeFile(fileInfo, EncryptionType.AES256, encKey, tips, useZip, null)
                // The file is encrypted with KeyUtil's output of encKey, not the raw password
                // bytes.
                val fileKey = KeyUtil.deriveKey(encKey.toByteArray())
                // distinct keeps only the first update for each whole percent, so a run of updates
                // at 25% reaches onEncryptProgress once.
                val cipher = AesUtil.encryptFile(fileInfo, tempEncryptPath, fileKey, headerBytes)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinct(EncryptProgressMapper)
                    .subscribe({ progressBean ->
                        view!!.onEncryptProgress(progressBean)
                    }, { throwable ->
                        FileUtils.deleteIfExists(File(tempEncryptPath))
                        view!!.onEncryptError()
                        throwable.printStackTrace()
                    }, {
                        view!!.onEncryptComplete(File(tempEncryptPath), File(encryptedPath))
                    }, EncryptRequestAllSubscriber)
                disposables!!.add(cipher)
            }, { throwable ->
                FileUtils.deleteIfExists(File(destZipPath))
                view!!.onZipError()
                throwable.printStackTrace()
            })

        disposables!!.add(disposable)
    }

    /**
     * Runs synchronously on the caller's thread. fileInfo is updated in place only when renameTo
     * succeeds; then the media scanner is told about the new file before the view is notified.
     */
    override fun renameFile(fileInfo: FileInfo, newFile: File) {
        if (File(fileInfo.path).renameTo(newFile)) {
            // 这里没有更新创建时间
            fileInfo.name = newFile.name
            fileInfo.path = newFile.path
            FileUtils.notifyMediaScanner(context!!, newFile)
            view!!.onRenameSuccess(fileInfo)
        } else {
            ToastUtils.show(context!!.getString(R.string.toast_rename_fail))
        }
    }

    /**
     * DeleteSourceMapper always yields true, so onDeleteSuccess fires whenever deletion does not
     * throw, followed by hideLoading on completion.
     */
    override fun deleteFile(fileInfo: FileInfo) {
        val disposable = Observable.just(fileInfo)
            .map(DeleteSourceMapper(fileInfo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view!!.showLoading(context!!.getString(R.string.toast_file_moving))
            }
            .subscribe({ success ->
                if (success) view!!.onDeleteSuccess()
            }, { throwable ->
                throwable.printStackTrace()
                view!!.hideLoading()
            }, {
                view!!.hideLoading()
            })
        disposables!!.add(disposable)
    }

    override fun attachView(view: EncryptView) {
        this.view = view
        disposables = CompositeDisposable()
        context = view.getContext()
    }

    override fun detachView() {
        disposables!!.dispose()
    }
}
