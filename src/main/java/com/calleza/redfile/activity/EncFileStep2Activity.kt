/*
 * Runs the second step of encrypting a list of files: it reads the files and settings from the
 * intent, shows a progress view, and then shows the finished encrypted file. initViews fills the
 * fields from intent extras and puts the bottom button into its cancel state. initData creates the
 * presenter, asks for the total size if it was not passed, and schedules onDelayedCallback, which
 * starts either password encryption or account-based encryption depending on encType. Presenter
 * callbacks feed progress to the view, and onEncryptComplete renames the temp file once the view
 * finishes animating. It also sets finished and fileInfo, which decide what the share button, the
 * options menu, rename and delete act on.
 */
package com.calleza.redfile.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.adapter.FileEnvsAdapter
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.OptionEvent
import com.calleza.redfile.listener.OnFileOptionListener
import com.calleza.redfile.presenter.FileManagerPresenter
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.OptionUploadUtil
import com.calleza.redfile.util.PhoneMasker
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.contract.EncryptView
import com.calleza.redfile.widget.EncDecProgressView
import com.calleza.redfile.widget.dialog.AppShareDialog
import com.calleza.redfile.widget.dialog.FileSimpleOptionDialog
import kotlinx.android.synthetic.main.activity_enc_file_step2.*
import java.io.File

class EncFileStep2Activity : BaseActivity<FileManagerPresenter>(), EncryptView, View.OnClickListener {

    /**
     * Read through PreferenceDelegate under key "acctLogged"; it is used only when a finished
     * encryption is reported.
     */
    private val acctLogged by PreferenceDelegate("acctLogged", "")

    /**
     * Stays null if the intent has no "fileInfos" list; initViews closes the screen when the list
     * is missing or empty.
     */
    private var fileInfos: ArrayList<FileInfo>? = null//待加密文件
    private var fileSize: Long = 0L//加密文件总大小
    /**
     * Only 0 is tested anywhere in this class, so every non-zero value takes the account branch in
     * initViews, showPasswordDialog and onDelayedCallback.
     */
    var encType: Int = 0//加密类型(0:普通加密, 1:高级加密)
        private set
    private var fileName: String = ""//最终加密文件名
    /**
     * password and tips are filled only when encType is 0 and otherwise stay empty.
     */
    private var password: String = ""
    private var tips: String = ""
    /**
     * Filled only when encType is non-zero and then read with !!, so that mode needs a non-null
     * list; initViews also reads element 0, so the list must not be empty.
     */
    private var accounts: ArrayList<String>? = null
    private var isZip: Boolean = false//是否压缩后加密, true:是  false:否
    /**
     * Becomes true only after the temp file was renamed successfully; onClick uses it to choose
     * between sharing and cancelling.
     */
    var finished = false//是否执行完

    /**
     * Null until encryption completes or a rename succeeds; the options menu, sharing and
     * onDeleteSuccess read it with !!.
     */
    var fileInfo: FileInfo? = null//加密或压缩后生成的文件信息

/*****

Dialog初始化方法

******/

    /**
     * 确认删除文件
     */
    private fun showConfirmDialog(fileInfo: FileInfo) {
        // Deletion is only requested when OK is pressed; the presenter reports the result through
        // onDeleteSuccess.
        val dialog = MaterialDialog(this)
        dialog.customView(R.layout.dialog_confirm_delete_file)
        dialog.getCustomView().findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.getCustomView().findViewById<View>(R.id.btnOK).setOnClickListener {
            presenter!!.deleteFile(fileInfo)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * 文件重命名
     */
    private fun showRenameDialog(fileInfo: FileInfo) {
        val dialog = MaterialDialog(this)
        dialog.customView(R.layout.dialog_file_rename)
        val tvFilename = dialog.getCustomView().findViewById<TextView>(R.id.tv_file_name)
        val etNewFileName = dialog.getCustomView().findViewById<EditText>(R.id.et_name)
        // This local shadows the fileName field; it holds the name of the file being renamed, not
        // the encryption target name.
        val fileName = fileInfo.name
        tvFilename.text = fileName

        dialog.getCustomView().findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.getCustomView().findViewById<View>(R.id.btnOK).setOnClickListener {
            var newName = etNewFileName.text.toString()
            // The input is trimmed before validation, so leading and trailing spaces never reach
            // the new name.
            newName = newName.trim()
            if (!FileUtils.isValidFileName(newName)) {
                ToastUtils.show("请正确输入文件名称")
                return@setOnClickListener
            }
            // The comparison ignores case, so typing "Report" for a file named "report" just
            // closes the dialog without renaming.
            if (newName.equals(fileName, true)) {
                dialog.dismiss()
                return@setOnClickListener
            }
            val suffix = fileInfo.suffix
            // The new path is the old parent directory plus newName plus suffix, concatenated as
            // stored with no separator added before the suffix.
            val file =
                File(File(fileInfo.path).parent + File.separator + newName + suffix)
            // On a name clash the toast shows and the dialog stays open so the user can try again.
            if (file.exists()) {
                ToastUtils.show("文件名已存在")
                return@setOnClickListener
            }
            // The presenter reports the result through onRenameSuccess, which updates fileInfo and
            // the shown name.
            presenter!!.renameFile(fileInfo, file)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * 显示分享对话框
     */
    private fun showShareDialog(fileInfo: FileInfo) {
        val dialog = AppShareDialog(this, fileInfo)
        dialog.show()
    }

    /**
     *展示其他操作菜单
     *
     */
    private fun showOptionsMenu(){
        // iv_right becomes visible only in onEncryptComplete, so by the time this menu opens
        // fileInfo has been set.
        val fileInfo = fileInfo!!
        val dialog = FileSimpleOptionDialog(this, fileInfo,
            object : OnFileOptionListener {
                override fun optionEvent(eventType: Int, fileInfo: FileInfo) {
                    // Only rename and delete are handled; any other event type from the dialog is
                    // ignored.
                    when (eventType) {
                        OptionEvent.RENAME -> showRenameDialog(fileInfo)
                        OptionEvent.DELETE -> showConfirmDialog(
                            fileInfo
                        )
                    }
                }
            })
        dialog.show()
    }

    private fun showPasswordDialog() {
        // Mode 0 shows the password tips, or "未填写" when none were given; otherwise every account
        // is listed in a RecyclerView.
        if (encType == 0) {
            val dialog = MaterialDialog(this)
            dialog.customView(R.layout.dialog_enc_password_show)
            val tvTips = dialog.getCustomView().findViewById<TextView>(R.id.tv_psd)
            if (TextUtils.isEmpty(tips)) {
                tvTips.text = "未填写"
            } else {
                tvTips.text = tips
            }
            dialog.getCustomView().findViewById<View>(R.id.btnOK).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        } else {
            val dialog = MaterialDialog(this)
            dialog.customView(R.layout.dialog_adv_enc_env_show)
            val recyclerView = dialog.getCustomView().findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(this)
            val adapter = FileEnvsAdapter(accounts!!)
            recyclerView.adapter = adapter
            dialog.getCustomView().findViewById<View>(R.id.btnOK).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

/*******
 * 接口回调(加密完成, 压缩完成, 重命名完成, 删除完成等)
 *
 *******/

    override fun onDelayedCallback() {
        // Chooses the encryption route from encType, using the file list, name, secret and zip
        // flag that initViews stored.
        if (encType == 0) {
            presenter!!.encryptFiles(fileInfos!!, fileName, password, tips, isZip)
        } else {
            presenter!!.encryptAddressBook(fileInfos!!, fileName, accounts!!, isZip)
        }
    }


    /**
     * Also called from onEncryptComplete when renaming the temp file fails.
     */
    override fun onEncryptError() {
        ToastUtils.show("加密失败")
        finish()
    }

    override fun onZipError() {
        ToastUtils.show("压缩失败")
        finish()
    }

/*****

基类初始化方法

******/

    override fun initImmersionBar() {
        // Sets up the status bar under the titleBar view; init() applies the settings chained
        // before it.
        ImmersionBar.with(this).apply {
            titleBar(R.id.titleBar)
            statusBarDarkFont(true)
            statusBarColor(R.color.g_gray)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    /**
     * 初始化界面
     */
    override fun initViews() {
        val parcelableArrayListExtra = intent.getParcelableArrayListExtra<FileInfo>("fileInfos")
        fileInfos = parcelableArrayListExtra
        // A missing or empty list shows a toast and returns before any view or other field is set
        // up.
        if (parcelableArrayListExtra == null || parcelableArrayListExtra.isEmpty()) {
            ToastUtils.show(getString(R.string.file_exception))
            finish()
            return
        }
        fileName = intent.getStringExtra("fileName") ?: ""
        tv_file_name.text = fileName
        // The current isZip value (false) is used as the default, so a missing extra means no
        // compression.
        isZip = intent.getBooleanExtra("isZip", isZip)
        encType = intent.getIntExtra("encType", 0)
        if (encType == 0) {
            password = intent.getStringExtra("password") ?: ""
            tips = intent.getStringExtra("tips") ?: ""
        } else {
            accounts = intent.getStringArrayListExtra("accounts")
        }
        if (encType == 0) {
            tv_enc_type.text = "普通加密"
            tv_receiver.text = "密码提示"
            if (TextUtils.isEmpty(tips)) {
                tv_account.text = "未填写"
            } else {
                tv_account.text = tips
            }
            tv_see_more.text = "查看详情"
        } else {
            tv_enc_type.text = "高级加密"
            // Only the first account is shown, masked by PhoneMasker; the dialog from tv_see_more
            // shows the full list.
            tv_account.text = PhoneMasker.maskPhone(accounts!![0])
            tv_see_more.text = "查看更多"
        }
        tv_title.text = "正在加密"
        //隐藏返回键和更多按钮
        iv_back.visibility = View.GONE
        iv_right.visibility = View.GONE
        //设置按钮为取消
        tv_share.setBackgroundResource(R.drawable.bg_078dff_home_rect_4)
        tv_share.setTextColor(resources.getColor(R.color.c_white))
        tv_share.text = "取消"
        //隐藏文件图标，进度条可见
        fiv_icon.visibility = View.GONE
        epv_progress.visibility = View.VISIBLE

        // Listeners are attached even to the hidden back and menu icons; those icons only become
        // clickable when onEncryptComplete shows them.
        iv_back.setOnClickListener(this)
        iv_right.setOnClickListener(this)
        tv_see_more.setOnClickListener(this)
        tv_share.setOnClickListener(this)
    }

    /**
     * 初始化数据
     */
    override fun initData(savedInstanceState: Bundle?) {
        // The presenter is created here, so every presenter!! call in the class relies on initData
        // having run.
        presenter = FileManagerPresenter()
        presenter!!.attachView(this)
        fileSize = intent.getLongExtra("filesSize", 0L)
        // When the caller passes no "filesSize" (0), the presenter sums the files' sizes and the
        // size label is filled later by onSizeReady. Otherwise the passed total is shown directly.
        if (fileSize == 0L) {
            presenter!!.calculateSize(fileInfos!!)
        } else {
            tv_file_size.text = FileUtils.formatSize(fileSize)
        }
        // The animation keeps running until onEncryptComplete calls stopAnimation.
        epv_progress.startAnimation()
        // Encryption is not started here. The presenter calls back into onDelayedCallback after the
        // 300 delay, and that call reads fields set in initViews, so initViews must run first.
        presenter!!.notifyAfterDelay(300)
    }

    /**
     * Called by the presenter after calculateSize, replacing the size label with the computed
     * total.
     */
    override fun onSizeReady(fileSize: Long) {
        tv_file_size.text = FileUtils.formatSize(fileSize)
    }

    /**
     *
     * 重命名完成
     *
     */
    override fun onRenameSuccess(fileInfo: FileInfo) {
        this.fileInfo = fileInfo
        tv_file_name.text = fileInfo.name
        // Event HomeListUpdate is posted with the renamed file's path so the file list refreshes. The
        // same event follows a delete and the finished encryption.
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, fileInfo.path))
    }

    /**
     *
     * 删除，修改成功
     *
     */
    override fun onDeleteSuccess() {
        // Posts the path of fileInfo before closing, so fileInfo must have been set by the
        // finished encryption or a rename beforehand.
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, fileInfo!!.path))
        finish()
    }

    /**
     * Each progress update from the presenter is passed straight to the progress view.
     */
    override fun onEncryptProgress(encDecProgressBean: EncDecProgressBean) {
        epv_progress.setProgress(encDecProgressBean)
    }

    /**
     * Runs only once the progress view reports completion, so the temp file is renamed after the
     * bar has animated out. If the rename fails, onEncryptError shows a toast and closes the
     * screen, leaving the temp file in place.
     */
    override fun onEncryptComplete(encTempFile: File, tagFile: File) {
        epv_progress.setComplete(object : EncDecProgressView.OnCompleteListener {
            override fun onComplete() {
                if (encTempFile.renameTo(tagFile)) {
                    FileUtils.setModifiedTime(tagFile, System.currentTimeMillis())//修改时间改为当前时间
                    // Setting finished here switches tv_share from cancelling to sharing.
                    finished = true
                    FileUtils.notifyMediaScanner(this@EncFileStep2Activity, tagFile)
                    epv_progress.stopAnimation()
                    epv_progress.visibility = View.GONE
                    fiv_icon.visibility = View.VISIBLE
                    // fileInfo is rebuilt from the final file, so sharing, renaming and deleting
                    // act on the encrypted result rather than the inputs.
                    fileInfo = FileUtils.getFileInfo(tagFile)
                    fiv_icon.setFileInfoAnim(fileInfo!!)
                    tv_file_name.text = fileInfo!!.name
                    tv_file_size.text = FileUtils.formatSize(fileInfo!!.size)
                    //可返回
                    iv_back.visibility = View.VISIBLE
                    iv_right.visibility = View.VISIBLE
                    tv_title.text = "加密完成"
                    //设置按钮成分享背景
                    tv_share.setBackgroundResource(R.drawable.bg_orange_rect_4)
                    tv_share.setTextColor(resources.getColor(R.color.g_gray))
                    tv_share.text = "分享"
                    //添加列表通知更新
                    RxBus.instance.post(
                        CommonEvent(
                            CommonEventId.HomeListUpdate,
                            tagFile.path
                        )
                    )

                    // encType 0 is reported as "普通" and any other value as "高级".
                    val typeName = if (encType == 0) "普通" else "高级"
                    // The logged-in account and the type name are sent through OptionUploadUtil.
                    OptionUploadUtil.instance.uploadEncryption(acctLogged, typeName)
                } else {
                    onEncryptError()
                }
            }
        })
    }


    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.iv_right -> {
                showOptionsMenu()
            }
            R.id.tv_see_more -> {
                showPasswordDialog()
            }
            R.id.tv_share -> {//加密完成后可分享
                // Before completion the same button cancels: it disposes the presenter's work,
                // releases the progress view and closes the screen.
                if (finished) {
                    showShareDialog(fileInfo!!)
                } else {//加密中点击取消
                    presenter!!.dispose()
                    epv_progress.release()
                    finish()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_enc_file_step2
    }

}
