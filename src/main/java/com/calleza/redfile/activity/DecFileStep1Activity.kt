/*
 * Runs the first step of opening an encrypted file: it reads the file's header, then either checks
 * a typed password against a stored key hash (normal encryption) or checks the logged-in account
 * against the header's account map (advanced encryption). initViews reads the intent extras and
 * maps encryptType to encType. onResume calls updateView, which rebuilds the screen from the
 * header, so the account state is refreshed after returning from login. A passed check asks the
 * presenter for a delayed dismissal, and dismiss() plays the icon animation before starting
 * DecFileStep2Activity. Rename and delete run through the presenter, which reports back via
 * onRenamed/onDeleted, and those post HomeListUpdate events on RxBus.
 */
package com.calleza.redfile.activity

import android.animation.Animator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.FileOperationView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.OptionEvent
import com.calleza.redfile.listener.OnFileOptionListener
import com.calleza.redfile.presenter.FileOperationPresenter
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.util.format.RedFileReader
import com.calleza.redfile.widget.MarqueeTextView
import com.calleza.redfile.widget.dialog.AppShareDialog
import com.calleza.redfile.widget.dialog.FileOptionDialog
import com.calleza.redfile.widget.fileicon.FileIcon168View
import lib.crypto.digest.coder.MD5Coder
import java.io.File
import java.util.Arrays

/**
 * 文件加密类型:1-普通加密 2-高级加密
 * */
class DecFileStep1Activity : BaseActivity<FileOperationPresenter>(), FileOperationView, View.OnClickListener {

    /**
     * Set only by updateView's logged-in advanced branch, true when acctLogged is one of the
     * header's account map keys; the tv_gj_dec click reads it, so it stays false until updateView
     * has run that branch.
     */
    private var accountMatched: Boolean = false
    /**
     * Backed by the shared preference "acctStatus"; the screen counts as logged in only when this
     * is true and acctLogged is non-empty.
     */
    private var acctStatus: Boolean by PreferenceDelegate("acctStatus", false)
    private val acctLogged: String by PreferenceDelegate("acctLogged", "")

    /**
     * When true the options button is hidden, so rename/share/delete are unavailable for files
     * opened from outside.
     */
    private var outFile: Boolean = false//是否来自外部文件

    /**
     * Filled from the "fileInfo" extra in initViews; later code dereferences it with !!, so it
     * must be set before onResume and any click.
     */
    var fileInfo: FileInfo? = null
    /**
     * 0 means normal and 1 means advanced, mapped from encryptType 1 and 2; it is also forwarded
     * to step 2 as "decType".
     */
    var encType: Int = 0
    /**
     * Trimmed password from the last normal-decrypt click; passed to step 2 only when encType is
     * 0.
     */
    var inputKey: String = ""
    /**
     * True while the rename dialog is open, so the keyboard listener leaves the file icon alone.
     */
    var dialogShowing: Boolean = false

    override fun getLayoutId() = R.layout.activity_dec1

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.iv_right -> {
                showOptionsDialog()
            }
            R.id.tv_pt_dec -> {
                val keyEt = findViewById<EditText>(R.id.et_ecn_key)
                // Trimming means leading or trailing spaces are not part of the key that gets
                // hashed.
                inputKey = keyEt.text.toString().trim()
                if (TextUtils.isEmpty(inputKey)) {
                    ToastUtils.showToast(getString(R.string.str_pwd_not_null))
                    return
                }
                // The MD5 string of the typed key is turned into bytes and compared element by
                // element with the hash bytes stored in the file header; arrays of different
                // lengths never match.
                val shareKeyHash = MD5Coder.getMD5Code(inputKey).toByteArray()
                // The header is re-read from disk on every tap, so the file must still exist with
                // a readable header at this point.
                val header = RedFileReader.readHeader(File(fileInfo!!.path))!!
                val trustShareKeyHash = header.redfileKeyHash
                if (Arrays.equals(shareKeyHash, trustShareKeyHash)) {
                    val decTv = findViewById<TextView>(R.id.tv_pt_dec)
                    // Disabling the button stops repeated taps from starting another delayed
                    // dismissal and animation.
                    decTv.isEnabled = false
                    showLoading()
                    presenter!!.dismissAfterDelay(400)
                } else {
                    ToastUtils.showToast(getString(R.string.str_pwd_error))
                }
            }
            R.id.tv_gj_dec -> {
                // When logged out, this button opens the login screen; onResume then re-runs
                // updateView, which re-evaluates accountMatched for the newly logged-in account.
                if (!acctStatus || acctLogged.isEmpty()) {
                    //前往登录页面
                    startActivity(Intent(this@DecFileStep1Activity, LoginPwdActivity::class.java))
                } else {
                    // Logged in, but the account is not among the header's map keys, so decryption
                    // is refused.
                    if (!accountMatched) {
                        ToastUtils.showToast(getString(R.string.str_account_receive_error))
                    } else {
                        val decTv = findViewById<TextView>(R.id.tv_gj_dec)
                        decTv.isEnabled = false
                        showLoading()
                        presenter!!.dismissAfterDelay(450)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after login, so the labels, hint and
        // account match always reflect the current preferences and header.
        updateView(encType, fileInfo!!)
    }

    override fun initImmersionBar() {
        // Pads top_bar below the status bar and switches the status bar to dark icons over the
        // primary colour.
        ImmersionBar.with(this).apply {
            titleBar(R.id.top_bar)
            statusBarDarkFont(true)
            statusBarColor(R.color.colorPrimary)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.open_encrypted_file)
        fileInfo = intent.getParcelableExtra("fileInfo")
        if (fileInfo == null) {
            ToastUtils.showToast(getString(R.string.file_exception))
            finish()
            return
        }
        outFile = intent.getBooleanExtra("outFile", false)
        // Only encryptType 1 and 2 are accepted; any other value shows an error toast and finishes
        // the activity.
        if (fileInfo!!.encryptType == 1) {//普通加密
            encType = 0
        } else if (fileInfo!!.encryptType == 2) {//高级加密
            encType = 1
        } else {//未知加密类型
            ToastUtils.showToast(getString(R.string.file_exception))
            finish()
        }
        if (outFile) {
            findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_right).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_gj_dec).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pt_dec).setOnClickListener(this)

        //监听输入法显隐
        val decorView = window.decorView
        // Each layout pass posts a check 300 ms later that compares the root height with the
        // visible frame bottom. For example, with a root of 2000 px and a visible bottom of 1200
        // px, the difference is 800 > 500 (a quarter), so the keyboard is taken as shown and the
        // icon is hidden. A small gap such as a 120 px navigation bar keeps the icon visible.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                decorView.postDelayed({
                    // Skipped while the rename dialog is up, so that dialog's keyboard does not
                    // hide or show the file icon.
                    if (!dialogShowing) {
                        val r = Rect()
                        decorView.getWindowVisibleDisplayFrame(r)
                        val heightDiff = decorView.rootView.height - r.bottom
                        val rootHeight = decorView.rootView.height
                        val fiv = findViewById<FrameLayout>(R.id.fiv_icon)
                        if (fiv != null) {
                            if (heightDiff > rootHeight / 4) {
                                //软键盘弹出时隐藏文件图标
                                findViewById<FrameLayout>(R.id.fiv_icon).visibility = View.GONE
                            } else {
                                findViewById<FrameLayout>(R.id.fiv_icon).visibility = View.VISIBLE
                            }
                        }
                    }
                }, 300)
            }
        })
    }

    //文件图标动画结束后进入下一步
    override fun dismiss() {
        // The next step starts only in onAnimationEnd, so the icon's height animation always
        // finishes before the screen changes.
        findViewById<FileIcon168View>(R.id.fiv_icon).playHeightAnimation(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                val intent = Intent(this@DecFileStep1Activity, DecFileStep2Activity::class.java)
                // Normal decryption carries the verified password to step 2. Advanced decryption
                // passes only the file info and the type.
                if (encType == 0) {
                    intent.putExtra("fileInfo", fileInfo)
                    intent.putExtra("decType", encType)
                    intent.putExtra("inputKey", inputKey)
                } else {//高级解密只传入文件信息
                    intent.putExtra("fileInfo", fileInfo)
                    intent.putExtra("decType", encType)
                }
                startActivity(intent)
                // Posted after step 2 has been started, then this screen finishes so back
                // navigation skips it.
                RxBus.instance.post(CommonEvent(CommonEventId.EventEncOrDecStart))
                finish()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
    }

    /**
     * 显示文件操作对话框
     */
    private fun showOptionsDialog() {
        // Routes the dialog's SHARE, RENAME and DELETE ids to their dialogs; any other id is
        // ignored. The callback's own FileInfo is used, not the field.
        FileOptionDialog(this, fileInfo!!, object : OnFileOptionListener {
            override fun optionEvent(optionId: Int, fileInfo: FileInfo) {
                when (optionId) {
                    OptionEvent.SHARE -> {
                        showShareDialog(fileInfo)
                    }
                    OptionEvent.RENAME -> {
                        showRenameDialog(fileInfo)
                    }
                    OptionEvent.DELETE -> {
                        showDeleteDialog(fileInfo)
                    }
                }
            }
        }).show()
    }

    private fun showShareDialog(fileInfo: FileInfo) {
        AppShareDialog(this, fileInfo).show()
    }

    /**
     * 彻底删除对话框
     */
    private fun showDeleteDialog(fileInfo: FileInfo) {
        // Confirming calls the presenter's deleteFile, and the outcome arrives through onDeleted.
        val dialog = MaterialDialog(this)
        dialog.customView(
            R.layout.dialog_confirm_delete,
            null,
            false
        )
        dialog.getCustomView().findViewById<View>(R.id.tv_cancel).setOnClickListener(CancelClickListener(dialog))
        dialog.getCustomView().findViewById<View>(R.id.tv_ok).setOnClickListener(
            ConfirmDeleteClickListener(
                dialog, this@DecFileStep1Activity, fileInfo
            )
        )
        dialog.show()
    }

    /**
     * 文件重命名对话框
     */
    private fun showRenameDialog(fileInfo: FileInfo) {
        // The rename dialog shows the current name; confirmation is validated in
        // RenameConfirmClickListener, and success arrives through onRenamed.
        val dialog = MaterialDialog(this)
        dialog.customView(
            R.layout.dialog_rename,
            null,
            false
        )
        val tvOriName = dialog.getCustomView().findViewById<TextView>(R.id.tv_old_name)
        val etNewName = dialog.getCustomView().findViewById<EditText>(R.id.et_new_name)
        val oldFileName = fileInfo.name
        tvOriName.text = oldFileName
        dialog.getCustomView().findViewById<View>(R.id.tv_cancel).setOnClickListener(DismissClickListener(dialog))
        dialog.getCustomView().findViewById<View>(R.id.tv_ok).setOnClickListener(
            RenameConfirmClickListener(
                dialog, etNewName,
                oldFileName, this@DecFileStep1Activity,
                fileInfo
            )
        )
        // Set before show() so that layout passes caused by the dialog and its keyboard are
        // already ignored by the icon listener.
        dialogShowing = true
        dialog.show()
        // Any way of closing the dialog, whether cancel, confirm or back, clears dialogShowing
        // again.
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                dialogShowing = false
            }
        })
    }

    /**
     * 初始化控制器
     */
    override fun initData(savedInstanceState: Bundle?) {
        // Every click handler and listener uses presenter!!, so the presenter must be created and
        // attached here before user input arrives.
        presenter = FileOperationPresenter()
        presenter!!.attachView(this)
    }

    /**
     * 高级或是普通加密界面
     */
    private fun updateView(encType: Int, fileInfo: FileInfo) {
        // Fills the shared file card, then shows exactly one of the two panels, ll_ptjm for normal
        // or ll_gjjm for advanced.
        findViewById<FileIcon168View>(R.id.fiv_icon).setFileInfo(fileInfo)
        findViewById<MarqueeTextView>(R.id.tv_file_name).text = fileInfo.name
        findViewById<TextView>(R.id.tv_file_size).text = FileUtils.formatSize(fileInfo.size)
        if (encType == 0) {//普通加密
            findViewById<LinearLayout>(R.id.ll_gjjm).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_ptjm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_enc_type).text = getString(R.string.normal_enc_file)
            // The header is read again here to get the password hint bytes.
            val header = RedFileReader.readHeader(File(fileInfo.path))!!
            val tips = header.redfileKeyTips!!
            if (tips.isEmpty()) {
                findViewById<TextView>(R.id.tv_dec_tips).text = getString(R.string.dec_tips_empty)
            } else {
                // The hint is the bytes before the first 0x00. For example, [0x61, 0x62, 0x00, …]
                // gives a length of 2 and shows "ab". A leading 0x00 gives 0, and a missing
                // terminator gives -1; both show the empty-hint text.
                val tipsLen = tips.indexOf(0x00.toByte())
                if (tipsLen < 1) {//未找到结束符0x00或提示为空
                    findViewById<TextView>(R.id.tv_dec_tips).text = getString(R.string.dec_tips_empty)
                } else {
                    val tipBytes = tips.copyOfRange(0, tipsLen)
                    findViewById<TextView>(R.id.tv_dec_tips).text = String(tipBytes)
                }
            }
        } else {//高级加密
            findViewById<LinearLayout>(R.id.ll_gjjm).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_ptjm).visibility = View.GONE
            findViewById<TextView>(R.id.tv_enc_type).text = getString(R.string.advanced_enc_file)
            // Logged out: the advanced button becomes a login prompt and the match row shows "not
            // logged in".
            if (!acctStatus || acctLogged.isEmpty()) {//apk已退出登录
                findViewById<TextView>(R.id.tv_gj_dec).text = getString(R.string.goto_login_tv)
                findViewById<ImageView>(R.id.iv_account_match).setImageResource(R.drawable.red_ic_no)
                findViewById<TextView>(R.id.tv_account_match).text = getString(R.string.account_not_login)
            } else {//apk已登录
                findViewById<TextView>(R.id.tv_gj_dec).text = getString(R.string.advanced_dec_tv)
                val header = RedFileReader.readHeader(File(fileInfo.path))!!
                val accountEnvMap = header.redfileIdEnvMap
                // Reset before the scan so a match from an earlier resume cannot survive a change
                // of account.
                accountMatched = false
                // The match is an exact, case-sensitive comparison of acctLogged against each key
                // of the header's account map.
                for (key in accountEnvMap.keys) {
                    if (key == acctLogged) {
                        accountMatched = true
                        break
                    }
                }
                if (accountMatched) {
                    findViewById<ImageView>(R.id.iv_account_match).setImageResource(R.drawable.red_ic_ok)
                    findViewById<TextView>(R.id.tv_account_match).text = getString(R.string.account_matched)
                } else {
                    findViewById<ImageView>(R.id.iv_account_match).setImageResource(R.drawable.red_ic_no)
                    findViewById<TextView>(R.id.tv_account_match).text = getString(R.string.account_not_match)
                }
            }
        }
    }

    /**
     * 重命名回调
     */
    override fun onRenamed(fileInfo: FileInfo) {
        // Updates only the displayed name and tells the home list to refresh using the path from
        // the callback's FileInfo.
        findViewById<MarqueeTextView>(R.id.tv_file_name).text = fileInfo.name
        //上一个未解密文件重命名事件
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, fileInfo.path))
    }

    /**
     * 删除回调
     */
    override fun onDeleted() {
        //上一个未解密文件删除事件
        RxBus.instance.post(CommonEvent(CommonEventId.HomeListUpdate, fileInfo!!.path))
        // Notifies the home list with the deleted file's path first, then closes, since there is
        // nothing left to decrypt.
        finish()
    }

    /**
     * 删除按钮监听
     */
    internal class ConfirmDeleteClickListener(private val dialog: MaterialDialog, private val activity: DecFileStep1Activity, private val info: FileInfo) : View.OnClickListener {
        /**
         * Deletes through the owning activity's presenter, then closes the confirmation dialog.
         */
        override fun onClick(v: View?) {
            activity.presenter!!.deleteFile(info)
            dialog.dismiss()
        }

    }

    /**
     * 取消按钮监听
     */
    internal class CancelClickListener(private val dialog: MaterialDialog) : View.OnClickListener {
        /**
         * Only closes the delete dialog; nothing is changed.
         */
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * 重命名对话框，点击监听
     */
    internal class RenameConfirmClickListener(private val dialog: MaterialDialog, private val editText: EditText, private val fileName: String, private val activity: DecFileStep1Activity, private val info: FileInfo) : View.OnClickListener {

        /**
         * The checks run in order: an invalid name keeps the dialog open with a toast; a name
         * equal to the old one, ignoring case, just closes it; otherwise the new path is built
         * from the parent directory, the new name and the file's suffix.
         */
        override fun onClick(v: View?) {
            val newName = editText.text.toString().trim()
            if (!FileUtils.isValidFileName(newName)) {//文件名不合法
                ToastUtils.showToast(activity.getString(R.string.please_input_file_name))
            } else if (newName.equals(fileName, true)) {//与原文件名相同
                dialog.dismiss()
            } else {//检查新文件名是否已存在
                val suffix = info.suffix
                val newFile = File(File(info.path).parent + File.separator + newName + suffix)
                // An existing target keeps the dialog open so the user can choose another name.
                if (newFile.exists()) {//文件名已存在
                    ToastUtils.showToast(activity.getString(R.string.file_exist_error))
                } else {//文件重命名操作触发
                    activity.presenter!!.renameFile(info, newFile)
                    dialog.dismiss()
                }
            }
        }

    }

    /**
     * Used by the rename dialog's cancel button; closing it also fires the dismiss listener that
     * clears dialogShowing.
     */
    internal class DismissClickListener(private val dialog: MaterialDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

}
