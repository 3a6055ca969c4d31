/*
 * Collects the encryption settings for one or more chosen files and passes them on to
 * EncFileStep2Activity. On start it reads the file list from the intent, shows either the single
 * file or a fixed archive name, and asks ZipPresenter to zip the files; the presenter reports the
 * size back through onZipComplete. The user picks advanced mode, which needs recipient
 * phone-number tokens taken from saved contacts or the system contact picker, or plain mode, which
 * needs a password and an optional hint. A confirm tap disables its button and asks the presenter
 * for a delayed onTimeout, which checks the recipients, plays an icon animation and, when the
 * animation ends, starts the next step and finishes.
 */
package com.calleza.redfile.activity

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.ContactsContract
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.RadioGroup
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.adapter.ContactsAdapter
import com.calleza.redfile.contract.EncFileView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.bean.ContactsPerson
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.db.RedFileDao
import com.calleza.redfile.presenter.ZipPresenter
import com.calleza.redfile.util.RegexValidator
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.listener.OnContactsOptionListener
import com.calleza.redfile.listener.OnPopHeightChangeListener
import com.calleza.redfile.widget.MarqueeTextView
import com.calleza.redfile.widget.fileicon.FileIcon120View
import com.calleza.redfile.widget.multiphone.ContactsCompletionView
import com.calleza.redfile.widget.multiphone.TokenCompleteTextView

import java.util.ArrayList

import pub.devrel.easypermissions.EasyPermissions

/**
 * Serves as the EncFileView the presenter calls back, the click listener for its buttons, the
 * EasyPermissions callback target and the token listener of the recipient field.
 */
class EncFileStep1Activity : BaseActivity<ZipPresenter>(), EncFileView, View.OnClickListener,
        EasyPermissions.PermissionCallbacks, TokenCompleteTextView.TokenListener<ContactsPerson> {

    /**
     * Files received in the intent; a null or empty list shows a toast and finishes in initViews,
     * otherwise the same list goes to zipFiles and to the next step.
     */
    var fileInfos: ArrayList<FileInfo>? = null
    private var passwordVisible = false
    /**
     * True when one directory or several entries were chosen, in which case the fixed archive name
     * is used instead of the file's own name.
     */
    var isZip = false
    /**
     * Stays 0 until onZipComplete reports a size; the next step gets whatever value has arrived by
     * the time the icon animation ends.
     */
    var fileSize: Long = 0
    /**
     * Rebuilt on each advanced-mode onTimeout from the tokens whose phone passes
     * RegexValidator.isPhoneNumber.
     */
    var accounts: ArrayList<String>? = null
    /**
     * The list handed to the adapter; onTokenAdded clears and refills this same object from the
     * database before notifying the adapter.
     */
    private var contacts: ArrayList<ContactsPerson>? = null
    var contactsAdapter: ContactsAdapter? = null
    /**
     * 1 is advanced mode with recipients, 0 is plain mode with a password; switchEncType keeps it
     * matched to the visible panel.
     */
    var encType = 1
    var fileName = ""
    /**
     * Set from the trimmed fields on the plain-mode confirm tap and sent on only when encType is
     * 0.
     */
    var password = ""
    var tips = ""

    override fun getLayoutId(): Int {
        return R.layout.layout_activity_enc_file_step1
    }

    override fun initImmersionBar() {
        // Sets up the status bar for this screen; init applies the settings made by the calls
        // before it.
        ImmersionBar.with(this).apply {
            titleBar(2131231161)
            statusBarColorTransform(2131034170)
            statusBarColor(2131034447)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    @Suppress("DEPRECATION")
    override fun initViews() {
        fileInfos = intent.getParcelableArrayListExtra("fileInfos")
        // Checked before any view is set up, because the rest of initViews reads fileInfos with
        // !!.
        if (fileInfos == null || fileInfos!!.isEmpty()) {
            ToastUtils.showShort(getString(R.string.file_exception))
            finish()
            return
        }

        intent.getBooleanExtra("outFile", false)

        findViewById<TextView>(R.id.tv_title).text = getString(R.string.app_name)

        // Worked cases: one plain file keeps its name and its own icon; one directory, or two or
        // more entries of any kind, get the fixed archive name and a zip icon.
        if (fileInfos!!.size == 1) {
            val fileInfo = fileInfos!![0]
            if (fileInfo.isDirectory) {
                fileName = "RedFileArchive.zip"
                isZip = true
                findViewById<FileIcon120View>(R.id.fiv_icon).showZipSuffix()
            } else {
                fileName = fileInfo.name
                isZip = false
                findViewById<FileIcon120View>(R.id.fiv_icon).setFileInfo(fileInfo)
            }
        } else {
            fileName = "RedFileArchive.zip"
            isZip = true
            findViewById<FileIcon120View>(R.id.fiv_icon).showZipSuffix()
        }

        findViewById<MarqueeTextView>(R.id.tv_file_name).text = fileName

        // Starts in advanced mode, which empties the recipient field and gives it focus.
        switchEncType(1)


        // Saved recipients become the suggestion source for the recipient field.
        contacts = RedFileDao.getInstance().queryAll()

        contactsAdapter = ContactsAdapter(this,
                contacts!!,
                object : OnContactsOptionListener {
                    // Removes one stored contact; onContactsClear removes all of them and also
                    // closes the drop-down.
                    override fun onContactsDel(contactsPerson: ContactsPerson) {
                        RedFileDao.getInstance().delete(contactsPerson)
                    }

                    override fun onContactsClear() {
                        RedFileDao.getInstance().deleteAll()
                        findViewById<ContactsCompletionView>(R.id.et_account).dismissDropDown()
                    }

                    override fun onHidePopup() {
                        findViewById<ContactsCompletionView>(R.id.et_account).dismissDropDown()
                    }
                },
                object : OnPopHeightChangeListener {
                    // The adapter sets the drop-down height here; the layout listener below
                    // computes it from the free space under the recipient field.
                    override fun setPopHeight(height: Int) {
                        findViewById<MultiAutoCompleteTextView>(R.id.et_account).dropDownHeight = height
                    }
                })

        findViewById<ContactsCompletionView>(R.id.et_account).setAdapter(contactsAdapter)
        findViewById<ContactsCompletionView>(R.id.et_account).setTokenListener(this)
        findViewById<ContactsCompletionView>(R.id.et_account).setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select)
        // At most five recipient tokens; a threshold of 1 shows suggestions after one typed
        // character.
        findViewById<ContactsCompletionView>(R.id.et_account).setTokenLimit(5)
        findViewById<ContactsCompletionView>(R.id.et_account).threshold = 1


        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_account).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_hide_pwd).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pt_enc).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_gj_enc).setOnClickListener(this)
        // The advanced radio button maps to type 1, any other checked id to plain type 0.
        findViewById<RadioGroup>(R.id.enc_top_rg).setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.enc_type_gj_rb) {
                switchEncType(1)
            } else {
                switchEncType(0)
            }
        }

        val decorView = window.decorView
        // Runs on every layout pass, and each run posts its measuring 300 ms later, so the values
        // used are those after that delay.
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            decorView.postDelayed({
                val r = Rect()
                decorView.getWindowVisibleDisplayFrame(r)
                // The part of the screen below the visible frame, taken as the keyboard height.
                // Example: root height 2000 and visible bottom 1200 give 800, more than 2000 / 4 =
                // 500, so the file card is hidden; with no keyboard it is 0 and the card is shown
                // and the drop-down closed.
                val height = decorView.rootView.height - r.bottom
                val heightOfScreen = decorView.rootView.height
                if (findViewById<LinearLayout>(R.id.ll_file) != null) {
                    // keyboard covers more than a quarter of the screen: hide the file card
                    if (height > heightOfScreen / 4) {
                        findViewById<LinearLayout>(R.id.ll_file).visibility = View.GONE
                    } else {
                        findViewById<ContactsCompletionView>(R.id.et_account).dismissDropDown()
                        findViewById<LinearLayout>(R.id.ll_file).visibility = View.VISIBLE
                    }
                }

                val visibleBottom = r.bottom

                val location = intArrayOf(0, 0)
                findViewById<ContactsCompletionView>(R.id.et_account).getLocationOnScreen(location)
                val y = location[1]
                // Room between the bottom of the recipient field and the bottom of the visible
                // frame. Example: field top 400, height 100, visible bottom 1200 give 700, and the
                // pop-up gets 94 percent of it, 658.
                val spaceBelow = visibleBottom - (y + findViewById<ContactsCompletionView>(R.id.et_account).height)
                contactsAdapter!!.setPopHeight((spaceBelow * 0.94).toInt())
            }, 300)
        }
    }

    /**
     * Entering a mode resets that mode's inputs: advanced removes all tokens, plain empties the
     * password and hint and hides the password, so nothing typed earlier carries over.
     */
    private fun switchEncType(type: Int) {
        if (type == 1) {
            encType = 1
            findViewById<ContactsCompletionView>(R.id.et_account).clear()
            findViewById<ContactsCompletionView>(R.id.et_account).requestFocus()
            findViewById<TextView>(R.id.tv_enc_type).text = "高级加密"
            findViewById<LinearLayout>(R.id.ll_gjjm).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_ptjm).visibility = View.GONE
        } else {
            encType = 0
            findViewById<EditText>(R.id.et_ecn_key).setText("")
            findViewById<EditText>(R.id.et_pt_tip).setText("")
            findViewById<EditText>(R.id.et_ecn_key).requestFocus()
            findViewById<TextView>(R.id.tv_enc_type).text = "普通加密"
            // The flag is reset together with the view, so the next eye tap shows the password.
            passwordVisible = false
            setPasswordVisible(false)
            findViewById<LinearLayout>(R.id.ll_gjjm).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_ptjm).visibility = View.VISIBLE
        }

    }

    /**
     * Swaps the transformation method and the eye icon, then puts the cursor at the end of the
     * text in both cases.
     */
    private fun setPasswordVisible(visible: Boolean) {
        if (visible) {
            findViewById<EditText>(R.id.et_ecn_key).transformationMethod = HideReturnsTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.iv_hide_pwd).setImageResource(R.drawable.ic_pwd_gone)
            findViewById<EditText>(R.id.et_ecn_key).setSelection(findViewById<EditText>(R.id.et_ecn_key).length())
        } else {
            findViewById<EditText>(R.id.et_ecn_key).transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.iv_hide_pwd).setImageResource(R.drawable.ic_pwd_close)
            findViewById<EditText>(R.id.et_ecn_key).setSelection(findViewById<EditText>(R.id.et_ecn_key).length())
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            // Acts only in advanced mode: opens the system contact picker with request 1001 when
            // both contacts permissions are held, otherwise asks for them and leaves opening the
            // picker to onPermissionsGranted.
            R.id.iv_add_account -> {
                if (encType == 1) {
                    hideKeyboard()
                    findViewById<ContactsCompletionView>(R.id.et_account).dismissDropDown()
                    if (EasyPermissions.hasPermissions(this,
                                    Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS)) {
                        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                        startActivityForResult(intent, 1001)
                    } else {
                        // Do not have permissions, request them now
                        EasyPermissions.requestPermissions(this, "Redfile请求读取通讯录权限",
                                1001,
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.GET_ACCOUNTS)
                    }
                }
            }
            R.id.iv_hide_pwd -> {
                // Ignored in advanced mode, where the password panel is hidden.
                if (encType == 0) {
                    passwordVisible = !passwordVisible
                    setPasswordVisible(passwordVisible)
                }
            }
            R.id.tv_gj_enc -> {
                // With no tokens only a toast is shown and the button stays clickable.
                if (findViewById<ContactsCompletionView>(R.id.et_account).hasFocus()) {
                    findViewById<ContactsCompletionView>(R.id.et_account).clearFocus()
                }
                val accounts = findViewById<ContactsCompletionView>(R.id.et_account).objects
                if (accounts == null || accounts.size == 0) {
                    ToastUtils.showShort("请添加接收人")
                } else {
                    hideKeyboard()
                    // The button is disabled until onTimeout runs after the presenter delay.
                    // This stops a second tap from starting a second navigation.
                    findViewById<TextView>(R.id.tv_gj_enc).isClickable = false
                    presenter!!.notifyAfterDelay(400)
                }
            }
            R.id.tv_pt_enc -> {
                // Both texts are trimmed, so a password made only of spaces counts as empty and
                // nothing is started.
                password = findViewById<EditText>(R.id.et_ecn_key).text.toString().trim()
                tips = findViewById<EditText>(R.id.et_pt_tip).text.toString().trim()
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showShort("密码不能为空")
                } else {
                    hideKeyboard()
                    // Disabled until onAnimationEnd in onTimeout enables it again.
                    findViewById<TextView>(R.id.tv_pt_enc).isClickable = false
                    presenter!!.notifyAfterDelay(400)
                }

            }
        }
    }

    /**
     * Plain mode always goes on. In advanced mode tokens failing the phone check are left out; if
     * none remain, nothing is started and only the advanced button is made clickable again.
     */
    override fun onTimeout() {
        var isAccounts = true
        if (encType == 1) {
            val objects = findViewById<ContactsCompletionView>(R.id.et_account).objects
            accounts = arrayListOf()
            objects.forEach {
                if (RegexValidator.isPhoneNumber(it.phone)) accounts!!.add(it.phone)
            }
            if (accounts.isNullOrEmpty()) {
                isAccounts = false
            }
        }
        if (isAccounts) {
            // Navigation waits for the end of the icon animation; the other animator callbacks do
            // nothing.
            findViewById<FileIcon120View>(R.id.fiv_icon).playHeightAnimation(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }


                override fun onAnimationEnd(animation: Animator?) {
                    // Both buttons are made clickable again before leaving, whichever one was
                    // disabled.
                    findViewById<TextView>(R.id.tv_pt_enc).isClickable = true
                    findViewById<TextView>(R.id.tv_gj_enc).isClickable = true
                    //跳转下一步
                    val intent = Intent(this@EncFileStep1Activity, EncFileStep2Activity::class.java)
                    intent.putParcelableArrayListExtra("fileInfos", fileInfos)
                    intent.putExtra("fileName", fileName)
                    intent.putExtra("filesSize", fileSize)
                    intent.putExtra("isZip", isZip)
                    intent.putExtra("encType", encType)
                    // The next step gets either the recipient list or the password and hint,
                    // chosen by encType.
                    if (encType == 1) {
                        intent.putStringArrayListExtra("accounts", accounts)
                    } else {
                        intent.putExtra("password", password)
                        intent.putExtra("tips", tips)
                    }
                    startActivity(intent)
                    // An EventEncOrDecStart event goes out on RxBus before this screen closes.
                    RxBus.instance.post(CommonEvent(CommonEventId.EventEncOrDecStart))
                    finish()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
        } else {
            findViewById<TextView>(R.id.tv_gj_enc).isClickable = true
        }
    }

    /**
     * Called by the presenter with the zipped size, which is shown formatted and kept for the next
     * step.
     */
    override fun onZipComplete(size: Long) {
        fileSize = size
        findViewById<TextView>(R.id.tv_file_size).text = FileUtils.formatSize(fileSize)
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The presenter is attached before zipFiles, so its results can reach onZipComplete and
        // onTimeout.
        presenter = ZipPresenter()
        presenter!!.attachView(this)
        presenter!!.zipFiles(fileInfos!!)
    }

    /**
     * Hands the result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1001 is the contact picker; a picked contact becomes a token only if its number
        // is valid and not already present.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {

            if (data != null) {
                val contactData = data.data
                if (contactData != null) {
                    val nameAndPhone = queryContactPhone(contactData)
                    val name = nameAndPhone[0]
                    val phone = nameAndPhone[1]
                    // An empty phone also covers a failed query, since queryContactPhone returns
                    // empty strings then.
                    if (phone.isEmpty()) {
                        ToastUtils.showShort("无效手机号")
                        return
                    }
                    // Strips the country prefix and spaces before checking; for example "+86 138
                    // 1234 5678" becomes "13812345678".
                    val bareNumber = phone.replace("+86", "").replace(" ", "")
                    if (RegexValidator.isPhoneNumber(bareNumber)) {
                        var isPhoneRepeat = false
                        findViewById<ContactsCompletionView>(R.id.et_account)
                                .objects.forEach {
                                    if (TextUtils.equals(bareNumber, it.phone)) {
                                        isPhoneRepeat = true
                                    }
                                }
                        if (isPhoneRepeat) {
                            ToastUtils.showShort("该接收者已存在")
                        } else {
                            // The picked contact is added as a token and stored with its name and
                            // the current time.
                            val person = ContactsPerson(0, name, bareNumber, System.currentTimeMillis())
                            findViewById<ContactsCompletionView>(R.id.et_account).addObject(person)
                            RedFileDao.getInstance().save(person)
                        }
                    } else {
                        ToastUtils.showShort("该接收者手机号格式错误")
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1010) {
            if (EasyPermissions.hasPermissions(this,
                            Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS)) {
                ToastUtils.showShort("获取通讯录权限,成功")
            } else {
                ToastUtils.showShort("获取通讯录权限,失败")
            }
        }
    }

    /**
     * Opens the picker at once, as the click handler does when both permissions are already held.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(intent, 1001)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

        // From API 23 on, the app-ops mode for reading contacts is also checked, and a toast is
        // shown when it is not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOps.checkOp(
                    "android:read_contacts",
                    Process.myUid(), packageName)
            val isAuthorized = mode == AppOpsManager.MODE_ALLOWED
            if (!isAuthorized) {
                ToastUtils.showShort("用户授权失败")
            }
        }
        // Unless a permission was permanently denied, the same request is made again with code
        // 1001.
        if (!EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            EasyPermissions.requestPermissions(this, "Redfile请求读取通讯录权限", 1001,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS)
        }
    }

    /**
     * Returns two strings, name then phone, both empty when nothing is found or a query throws.
     * The id of the picked row selects rows in the phone table, and only the first number found is
     * taken.
     */
    private fun queryContactPhone(contactData: Uri): Array<String> {
        var name = ""
        var phone = ""
        try {
            val cursor = contentResolver.query(contactData, null, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))

                    val phonesCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(contactId ?: ""),
                            null)
                    if (phonesCursor != null) {
                        if (phonesCursor.moveToFirst()) {
                            phone = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        }
                        phonesCursor.close()
                    }
                }
                // Closed inside the null check, after the inner phone cursor has been closed.
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return arrayOf(name, phone)
    }

    /**
     * Shows the largest number of recipients allowed in a long toast.
     */
    override fun showMaxCountTip(maxSize: Int) {
        ToastUtils.showLong("最多填写${maxSize} 个号码")
    }

    /**
     * The new token is already among the field's objects, so a count above 1 means a repeat.
     * Example: tokens A, B and a second A give the new A a count of 2, so it is removed; a number
     * that fails the phone check is removed as well.
     */
    override fun onTokenAdded(token: ContactsPerson) {
        val phone = token.phone
        if (RegexValidator.isPhoneNumber(phone)) {
            var isPhoneRepeat = 0
            findViewById<ContactsCompletionView>(R.id.et_account)
                    .objects.forEach {
                        if (TextUtils.equals(phone, it.phone)) {
                            isPhoneRepeat++
                        }
                    }
            if (isPhoneRepeat > 1) {
                ToastUtils.showShort("该接收者已存在")
                findViewById<ContactsCompletionView>(R.id.et_account).removeObject(token)
            } else {
                // Each accepted number is saved with an empty name and the current time, and the
                // contact list that the adapter holds is then refilled before it is refreshed.
                RedFileDao.getInstance().save(ContactsPerson(0, "", phone, System.currentTimeMillis()))
                contacts!!.apply { clear(); addAll(RedFileDao.getInstance().queryAll()) }
                contactsAdapter!!.notifyDataSetChanged()
            }
        } else {
            ToastUtils.showShort("手机号格式错误,请重新填写")
            findViewById<ContactsCompletionView>(R.id.et_account).removeObject(token)
        }
    }

    /**
     * Removing a token does not touch the stored contacts; nothing happens here or when a token is
     * displayed.
     */
    override fun onTokenRemoved(token: ContactsPerson?) {
    }

    override fun onTokenDisplayed(token: ContactsPerson?) {
    }
}
