/*
 * Runs the second step of decrypting a file. It reads the source file and the key choice from the
 * launching intent and shows a progress view. When the presenter reports completion, it renames
 * the temporary output to the target file and switches the screen to a result view.
 * FileActionPresenter does the work and calls back through the DecFileView methods: onTimeout
 * starts decryption, onProgress feeds the bar, and onDecryptComplete or onDecryptError ends it.
 * After success, decrypted and decodedFile hold the result for the open, rename and delete
 * actions, and each file change is posted on RxBus.
 */
package com.calleza.redfile.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.DecFileView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.OptionEvent
import com.calleza.redfile.listener.OnFileOptionListener
import com.calleza.redfile.presenter.FileActionPresenter
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.OptionUploadUtil
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.widget.EncDecProgressView
import com.calleza.redfile.widget.dialog.FileActionDialog
import com.calleza.redfile.widget.dialog.FileSimpleOptionDialog
import kotlinx.android.synthetic.main.activity_encdec_progress.*

import java.io.File

class DecFileStep2Activity : BaseActivity<FileActionPresenter>(), DecFileView , View.OnClickListener {
    /**
     * The encrypted source file. initViews finishes the screen when the intent carries none, so
     * the later !! uses rely on that early exit.
     */
    private var fileInfo: FileInfo? = null
    /**
     * A value of 0 makes onTimeout use key decryption, and any other value uses account
     * decryption. It also picks the label that is uploaded after success.
     */
    private var decType = 0
    /**
     * Stays false until the rename in onDecryptComplete succeeds. tv_open's click reads it to
     * choose between opening the result and cancelling.
     */
    private var decrypted = false
    /**
     * Null until decryption succeeds. The options and open dialogs use it with !!, and iv_right
     * stays hidden and tv_open stays in cancel mode until it is set.
     */
    private var decodedFile: FileInfo? = null
    /**
     * Read from preferences with an empty default. It is used both as the account for decryption
     * and as the account in the upload after success.
     */
    private val acctLogged: String by PreferenceDelegate("acctLogged", "")
    /**
     * Set only when decType is 0; onTimeout passes it to decryptFile only in that case, and the
     * account path uses acctLogged instead.
     */
    private var inputKey:String="" //解密类型不为0时，此值为空
    override fun getLayoutId(): Int {
        return R.layout.activity_encdec_progress
    }

    /**
     * 沉浸式
     */
    override fun initImmersionBar() {
        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            statusBarColor(R.color.replicate_color)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    /**
     * Checks the intent before any view is filled, so every later fileInfo!! in this screen
     * depends on this early return.
     */
    override fun initViews() {
        fileInfo = intent.getParcelableExtra("fileInfo")
        if (fileInfo == null){
            ToastUtils.show(getString(R.string.file_exception))
            finish()
            return
        }

        // A missing extra gives 0, so the key path is the default.
        decType = intent.getIntExtra("decType", 0)
        if(this.decType==0){
            // A missing key extra becomes an empty string rather than null.
            this.inputKey = getIntent().getStringExtra( "inputKey") ?: ""
        }

        fiv_icon.setFileInfo(fileInfo!!)
        tv_file_name.text  = fileInfo!!.name
        tv_file_size.text = FileUtils.formatSize(fileInfo!!.size)
        tv_title.text = "正在解密"
        // During decryption the back and options buttons are hidden, so tv_open's cancel is the
        // only action offered.
        iv_back.visibility = View.GONE
        iv_right.visibility = View.GONE
        tv_open.setBackgroundResource(R.drawable.replicate_button_disable)
        tv_open.setTextColor(this.getResources().getColor(R.color.replicate_text))
        tv_open.text = "取消"
        fiv_icon.visibility = View.GONE
        epv_progress.visibility = View.VISIBLE
        iv_back.setOnClickListener(this)
        iv_right.setOnClickListener(this)
        tv_open.setOnClickListener(this)
    }

    fun getDecodedFile(): FileInfo? {
        return decodedFile
    }
    fun setDecodedFile(fileInfo: FileInfo?) {
        decodedFile = fileInfo
    }
    fun getDecType(): Int {
        return decType
    }
    fun setDecrypted(decrypted: Boolean) {
        this.decrypted = decrypted
    }
    override fun initData(savedInstanceState: Bundle?) {
        // The presenter must be attached before notifyAfterDelay, because its callbacks reach this
        // view through that attachment.
        presenter = FileActionPresenter()
        presenter!!.attachView(this)
        epv_progress.startAnimation()
        // Decryption starts from presenter callback onTimeout after this delay, which gives the
        // progress animation 300 ms to begin first.
        presenter!!.notifyAfterDelay(300)
    }
    override fun onTimeout() {
        if (decType == 0) {
            presenter!!.decryptFile(fileInfo!!, inputKey)
        } else {
            presenter!!.decryptWithAccount(fileInfo!!, acctLogged)
        }
    }
    /**
     * Runs only after the progress view finishes its completion animation, so the rename and view
     * swap never happen while the bar is still moving. The decrypted data sits in decTempFile
     * until renameTo succeeds; a failed rename goes to onDecryptError, which finishes the screen.
     */
    override fun onDecryptComplete(decTempFile: File, tagFile: File) {
        epv_progress.setComplete(object : EncDecProgressView.OnCompleteListener {
            override fun onComplete() {
                //重命名临时文件为目标文件
                val success = decTempFile.renameTo(tagFile)
                if (success) {
                    //修改时间
                    FileUtils.setModifiedTime(tagFile, System.currentTimeMillis())
                    setDecrypted(true)
                    //扫描更新相册
                    FileUtils.notifyMediaScanner(this@DecFileStep2Activity, tagFile)
                    //更新视图
                    epv_progress.stopAnimation()
                    epv_progress.visibility = View.GONE
                    fiv_icon.visibility = View.VISIBLE
                    // The result is reloaded from tagFile after the rename, so the name and size
                    // shown come from the written file and not from the source.
                    setDecodedFile(FileUtils.getFileInfo(tagFile))
                    fiv_icon.setFileInfoAnim(getDecodedFile()!!)
                    tv_file_name.text = getDecodedFile()!!.name
                    tv_file_size.text = FileUtils.formatSize(getDecodedFile()!!.size)
                    // Back and options become visible only here, once decodedFile is set.
                    iv_back.visibility = View.VISIBLE
                    iv_right.visibility = View.VISIBLE
                    tv_title.text = "解密完成"
                    tv_open.setBackgroundResource(R.drawable.replicate_button_enable)
                    tv_open.setTextColor(this@DecFileStep2Activity.getResources().getColor(R.color.replicate_color))
                    tv_open.text = "打开"
                    // Event code HomeListUpdate carries a file path; the same code is posted on rename and
                    // on delete, so listeners treat all three as a file change.
                    RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, tagFile.path))
                    // The upload label follows decType: 0 gives the first label, and any other
                    // value gives the second.
                    val type = if (getDecType() == 0) "普通" else "高级"
                    OptionUploadUtil.instance.uploadDecryption(acctLogged, type)
                } else {
                    onDecryptError()
                }
            }
        })
    }

    /**
     * Reached from the presenter and also from a failed rename in onDecryptComplete. Either way
     * the screen closes.
     */
    override fun onDecryptError() {
        ToastUtils.show("解密失败")
        finish()
    }

    /**
     * Called after the presenter renames the decrypted file. Replacing decodedFile makes later
     * option and open dialogs use the new name and path.
     */
    override fun onFileUpdated(fileInfo: FileInfo) {
        decodedFile = fileInfo
        tv_file_name.text = fileInfo.name
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, fileInfo.path))
    }

    override fun onFileDeleted() {
        // This posts the path of the source fileInfo, not of decodedFile, before closing.
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, fileInfo!!.path))
        finish()
    }

    override fun onProgress(encDecProgressBean: EncDecProgressBean) {
        epv_progress.setProgress(encDecProgressBean)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back ->{
                onBackPressed()
            }
            R.id.iv_right -> {
                showOptionsDialog()
            }
            R.id.tv_open -> {
                // Before success, tv_open acts as cancel: it disposes the presenter's running
                // work, releases the progress view and finishes.
                if (decrypted) {
                    showDecodedFileDialog()
                } else {
                    presenter!!.dispose()
                    epv_progress.release()
                    finish()
                }
            }
        }
    }

    private fun showOptionsDialog() {
        val dialog = FileSimpleOptionDialog(this, decodedFile!!, object : OnFileOptionListener {
            override fun optionEvent(eventType: Int, fileInfo: FileInfo) {
                // Only RENAME and DELETE are handled; any other event type from the dialog is
                // ignored.
                when (eventType) {
                    OptionEvent.RENAME -> showRenameDialog(fileInfo)
                    OptionEvent.DELETE -> showConfirmDialog(fileInfo)
                }
            }
        })
        dialog.show()
    }

    private fun showDecodedFileDialog() {
        val dialog = FileActionDialog(this, decodedFile!!)
        dialog.show()
    }
    private fun showRenameDialog(fileInfo: FileInfo) {
        val dialog = MaterialDialog(this)
        dialog.customView(2131427411, null, false, false, false, false)
        val tvFilename = dialog.getCustomView()!!.findViewById<TextView>(R.id.tv_file_name)
        val etNewFileName = dialog.getCustomView()!!.findViewById<EditText>(R.id.et_file_name)
        val oldName = fileInfo.name //文件名会去掉后缀
        tvFilename.text = oldName
        dialog.getCustomView()!!.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        dialog.getCustomView()!!.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            // The input is trimmed before validation, so surrounding spaces never reach the new
            // file name.
            val newName = etNewFileName.text.toString().trim()
            if (FileUtils.isValidFileName(newName)) {
                // The comparison ignores case, so typing "PHOTO" for "photo" just closes the
                // dialog without renaming.
                if (newName.equals(oldName,true)) {
                    dialog.dismiss()
                    return@setOnClickListener
                }
                val fileSuffix = fileInfo.suffix
                // The new path is built from the old parent folder, the typed name and the old
                // suffix. For example, path /a/photo.jpg with suffix ".jpg" and input "trip" gives
                // /a/trip.jpg.
                val newFile = File(File(fileInfo.path).parent + File.separator + newName + fileSuffix)
                // When the name is taken, the dialog stays open so the user can type another name.
                if (newFile.exists()) {
                    ToastUtils.show( "文件名已存在")
                    return@setOnClickListener
                }
                // The result comes back through onFileUpdated, which refreshes the title and
                // notifies listeners.
                presenter!!.renameFile(fileInfo, newFile)
                dialog.dismiss()
            } else {
                ToastUtils.show(  "请正确输入文件名称")
            }
        }
        dialog.show()
    }
    /**
     * Asks before deleting. The presenter reports the deletion through onFileDeleted, which closes
     * this screen.
     */
    private fun showConfirmDialog(fileInfo: FileInfo) {
        val dialog = MaterialDialog(this)
        dialog.customView(2131427406, null, false, false, false, false)
        dialog.getCustomView()!!.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        dialog.getCustomView()!!.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            presenter!!.deleteFile(fileInfo)
            dialog.dismiss()
        }
        dialog.show()
    }

}
