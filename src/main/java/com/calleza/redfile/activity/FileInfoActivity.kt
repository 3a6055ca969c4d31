/*
 * Shows one file passed in the "fileInfo" extra. An image is shown in a zoomable PhotoView loaded
 * through Glide, and any other file is shown as an icon with its name and size. The back, open and
 * options buttons lead to dialogs, and the options dialog routes to open-with, encrypt, decrypt,
 * share, rename or delete. Rename and delete go through FileRenamePresenter, which calls back
 * onRenamed or onDeleted. Each callback posts a HomeListUpdate event on RxBus; onRenamed also
 * replaces the fileInfo field, and onDeleted closes the screen. Click handlers dereference
 * fileInfo with !!, so it must have been set by initViews.
 */
package com.calleza.redfile.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.chrisbanes.photoview.PhotoView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.FileInfoView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.OptionEvent
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.listener.OnFileOptionListener
import com.calleza.redfile.presenter.FileRenamePresenter
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.widget.dialog.AppShareDialog
import com.calleza.redfile.widget.dialog.FileActionDialog
import com.calleza.redfile.widget.dialog.FileOptionDialog
import com.calleza.redfile.widget.fileicon.FileIcon168View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

import java.io.File

class FileInfoActivity : BaseActivity<FileRenamePresenter>(), FileInfoView, View.OnClickListener {
    /**
     * Null until initViews reads the extra, and replaced by the result passed to onRenamed.
     */
    private var fileInfo: FileInfo? = null

    override fun getLayoutId(): Int
        = R.layout.activity_file_info

    // shared with the home screen's rename (MainActivity)
    companion object {
        /**
         * 修改文件名称
         */
        fun showRenameDialog(context: Context, info: FileInfo, rename: (FileInfo, File) -> Unit) {
            // The title shows the current name. The confirm listener receives the input field, the
            // original name, the callback and the file, and it decides whether rename is invoked.
            val dialog = MaterialDialog(context)
            dialog.customView(R.layout.dialog_rename_layout)
            val tvFilename = dialog.getCustomView()
                    .findViewById<TextView>(R.id.tv_title_dialog)
            val etNewFileName = dialog.getCustomView()
                    .findViewById<EditText>(R.id.et_input)
            val name = info.name
            tvFilename.text = name
            dialog.getCustomView()
                    .findViewById<View>(R.id.tv_cancel_dialog)
                    .setOnClickListener(RenameCancelListener(dialog))
            dialog.getCustomView()
                    .findViewById<View>(R.id.tv_confirm_dialog)
                    .setOnClickListener(RenameConfirmListener(dialog, etNewFileName, name, rename, info))
            dialog.show()
        }
    }

    /**
     * The encrypt step reads a list under "fileInfos", so the single file is wrapped in a
     * one-element ArrayList.
     */
    private fun openEncryptStep(info: FileInfo) {
        val intent = Intent(this, EncFileStep1Activity::class.java)
        val list: ArrayList<FileInfo> = ArrayList()
        list.add(info)
        intent.putParcelableArrayListExtra("fileInfos", list)
        startActivity(intent)
    }
    
    private fun showOpenWithDialog(info: FileInfo) {
        val dialog = FileActionDialog(this, info)
        dialog.show()
    }
    
    /**
     * Reads the field instead of the intent extra, so after a rename the dialog reflects the file
     * returned by onRenamed.
     */
    private fun showCurrentOpenWithDialog() {
        val dialog = FileActionDialog(this, fileInfo!!)
        dialog.show()
    }

    private fun showShareDialog(info: FileInfo) {
        val dialog = AppShareDialog(this, info)
        dialog.show()
    }

    /**
     * The options dialog is built with the current field value, and each chosen action comes back
     * with the FileInfo passed to optionEvent, which the branches below use.
     */
    private fun showOptionsDialog() {
        val dialog = FileOptionDialog(this, fileInfo!!, object : OnFileOptionListener {
            override fun optionEvent(actionType: Int, fileInfo: FileInfo) {
                // option codes sent by the options dialog (OptionEvent)
                when (actionType) {
                    OptionEvent.OPEN -> showOpenWithDialog(fileInfo)
                    OptionEvent.ENCRYPT -> openEncryptStep(fileInfo)
                    // Decrypt takes a single FileInfo under the "fileInfo" key, not a list like
                    // encrypt.
                    OptionEvent.DECRYPT -> startActivity(Intent(this@FileInfoActivity, DecFileStep1Activity::class.java).putExtra("fileInfo", fileInfo))
                    OptionEvent.SHARE -> showShareDialog(fileInfo)
                    // The presenter's renameFile is the callback, so a confirmed rename calls
                    // presenter.renameFile(info, newFile).
                    OptionEvent.RENAME -> showRenameDialog(this@FileInfoActivity, fileInfo, presenter!!::renameFile)
                    OptionEvent.DELETE -> showDeleteDialog(fileInfo)
                    else -> {
                    }
                }
            }
        })
        dialog.show()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_back -> onBackPressed()
            R.id.tv_open -> showCurrentOpenWithDialog()
            R.id.iv_right -> showOptionsDialog()
        }
    }

    /**
     * Unlike the feedback screen, this also hides the navigation bar.
     */
    override fun initImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.ll_main)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.colorW99)
                .statusBarDarkFont(true, 0.15F)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .init()
    }

    override fun initViews() {
        // When the extra is missing, the activity finishes and returns before any listener is
        // attached, so no click handler can run with a null field.
        fileInfo = intent.getParcelableExtra("fileInfo")
        if (fileInfo == null) {
            finish()
            return
        }
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = fileInfo!!.name
        // The image branch hides the icon block, and centerInside scales the bitmap to fit without
        // cropping.
        if (FileUtils.isImage(fileInfo!!)) {
            findViewById<LinearLayout>(R.id.ll_file).visibility = View.GONE
            findViewById<PhotoView>(R.id.iv_file).visibility = View.VISIBLE
            GlideApp.with(this)
                    .asBitmap()
                    .load(fileInfo!!.path)
                    .centerInside()
                    .into(findViewById<PhotoView>(R.id.iv_file))
        } else {
            findViewById<LinearLayout>(R.id.ll_file).visibility = View.VISIBLE
            findViewById<PhotoView>(R.id.iv_file).visibility = View.GONE
            // Non-image files show the icon, the formatted name and a size formatted by
            // FileUtils.formatSize inside the format strings.
            findViewById<FileIcon168View>(R.id.fiv_icon).setFileInfo(fileInfo!!)
            findViewById<TextView>(R.id.tv_file_name).text =
                    getString(R.string.format_file_name, fileInfo!!.name)
            findViewById<TextView>(R.id.tv_file_size).text =
                    getString(R.string.format_file_size, FileUtils.formatSize(fileInfo!!.size))
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_right).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_open).setOnClickListener(this)
    }

    private class RenameCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Confirms a rename typed into the dialog's input field, or rejects it with a toast.
     */
    private class RenameConfirmListener(private val dialog: MaterialDialog,
                                        private val editText: EditText,
                                        private val name: String,
                                        private val rename: (FileInfo, File) -> Unit,
                                        private val info: FileInfo)
        : View.OnClickListener {
        
        override fun onClick(v: View) {
            val newName = editText.text.toString()
            // Surrounding spaces are dropped before validation, so " notes " is checked as
            // "notes".
            val fileName = newName.trim()
            if (FileUtils.isValidFileName(fileName)) {
                // A name equal to the original apart from letter case, such as "Report" against
                // "report", just closes the dialog without renaming.
                if (fileName.equals(name, ignoreCase = true)) {
                    dialog.dismiss()
                } else {
                    // The new path is the parent folder, a separator, the typed name and the
                    // file's suffix. For example, "notes" typed for a file in /sdcard/Docs with
                    // suffix ".txt" gives /sdcard/Docs/notes.txt.
                    val suffix = info.suffix
                    val newFile = File(
                        File(info.path).parent + File.separator + fileName + suffix
                    )
                    // If the target already exists, a toast is shown and the dialog stays open so
                    // another name can be entered.
                    if (newFile.exists()) {
                        ToastUtils.show("文件名已存在")
                    } else {
                        // The dialog closes as soon as the rename is handed off, and the result
                        // comes back through onRenamed.
                        rename(info, newFile)
                        dialog.dismiss()
                    }
                }
            } else {
                // If FileUtils.isValidFileName rejects the name, a toast is shown and the dialog
                // stays open.
                ToastUtils.show("请正确输入文件名称")
            }
        }
    }

    /**
     * The confirm listener receives the activity so that it can reach the presenter.
     */
    private fun showDeleteDialog(info: FileInfo) {
        val dialog = MaterialDialog(this)
        dialog.customView(R.layout.dialog_file_delete_layout)
        dialog.getCustomView()
                .findViewById<View>(R.id.tv_cancel_dialog)
                .setOnClickListener(DeleteCancelListener(dialog))
        dialog.getCustomView()
                .findViewById<View>(R.id.tv_confirm_dialog)
                .setOnClickListener(DeleteConfirmListener(dialog, this, info))
        dialog.show()
    }
    private class DeleteCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    private class DeleteConfirmListener(private val dialog: MaterialDialog,
                                        private val activity: FileInfoActivity,
                                        private val info: FileInfo) : View.OnClickListener {
        override fun onClick(v: View) {
            // The dialog closes whatever the outcome. The activity itself is closed only by
            // onDeleted.
            activity.presenter!!.deleteFile(info)
            dialog.dismiss()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = FileRenamePresenter()
        presenter!!.attachView(this)
    }

    /**
     * The file-name line is updated even for images, where its block is hidden. The size is left
     * unchanged.
     */
    override fun onRenamed(fileInfo: FileInfo) {
        this.fileInfo = fileInfo
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = fileInfo.name
        findViewById<TextView>(R.id.tv_file_name).text = getString(R.string.format_file_name, fileInfo.name)
        // This posts the same event code as onDeleted, carrying the new path.
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, fileInfo.path))
    }

    /**
     * Reads the path from the field, posts the update event and then closes the screen.
     */
    override fun onDeleted() {
        val path = fileInfo!!.path
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, path))
        finish()
    }
}
