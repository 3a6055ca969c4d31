/*
 * Accepts a file opened from outside the app and hands it to the encrypt or decrypt flow. Storage
 * read and write permission is requested first through EasyPermissions. Once it is granted, the
 * intent's data is resolved to a path on an io thread, and the result is checked on the main
 * thread. Every result, including errors, ends in finish(), so the screen only passes the file on.
 */
package com.calleza.redfile.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import pub.devrel.easypermissions.EasyPermissions

class OutSideFileDialogActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Held so onDestroy can dispose of a path lookup that is still running.
     */
    private var disposable: Disposable? = null
    var fileInfo: FileInfo? = null

    /**
     * If a permission is permanently denied, the toast is posted after 350 ms on the decor view.
     * Otherwise the request is repeated with code 1001, so the dialog keeps returning until the
     * user grants or permanently denies.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            window.decorView.postDelayed({
                ToastUtils.show("Redfile需要获取读写存储权限,请设置")
            }, 350)
        } else {
            ToastUtils.show(getString(R.string.permission_error))
            EasyPermissions.requestPermissions(this, getString(2131624094), 1001, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427369)
        // With permission already held, loading starts at once. Otherwise onPermissionsGranted
        // starts it later.
        if (!EasyPermissions.hasPermissions(this, *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            EasyPermissions.requestPermissions(this, getString(2131624094), 1001, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            loadFileFromIntent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun loadFileFromIntent() {
        // The map runs on the io thread because of subscribeOn, and the subscriber runs on the
        // main thread.
        disposable = Observable.just(intent).map {
            return@map if (it.data != null) {
                FileUtils.getFilePath(this, it.data!!)
            } else {
                null
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it != null) {
                        // The exact string "overlength" is treated as a size-limit marker rather
                        // than a path.
                        if (it == "overlength") {
                            ToastUtils.show(getString(R.string.file_size_over))
                        } else {
                            val file = File(it)
                            if (!file.exists()) {
                                ToastUtils.show(getString(R.string.file_no_exist_error))
                            } else {
                                fileInfo = FileUtils.getFileInfo(file)
                                // encryptType 0 sends the file, wrapped in a one-item list, to the
                                // encrypt flow. Any other value sends the single FileInfo to the
                                // decrypt flow. Both flows get outFile = true.
                                if (fileInfo!!.encryptType == 0) {
                                    val intent = Intent(this, EncFileStep1Activity::class.java)
                                    val list = arrayListOf<FileInfo>()
                                    list.add(fileInfo!!)
                                    intent.putParcelableArrayListExtra("fileInfos", list)
                                    intent.putExtra("outFile", true)
                                    startActivity(intent)
                                } else {
                                    val intent = Intent(this, DecFileStep1Activity::class.java)
                                    intent.putExtra("fileInfo", fileInfo)
                                    intent.putExtra("outFile", true)
                                    startActivity(intent)
                                }
                            }
                        }
                    } else {
                        ToastUtils.show(getString(R.string.file_no_exist_error))
                    }
                    // Finishes after every branch, once a screen has been started or a toast
                    // shown.
                    finish()
                }, {
                    // a missing path ends the stream with an error
                    ToastUtils.show(getString(R.string.file_no_exist_error))
                    finish()
                })
    }


    /**
     * Both requested permissions are asked for together, and the grant callback begins the same
     * load that onCreate runs when permission is already held.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        loadFileFromIntent()
    }
}
