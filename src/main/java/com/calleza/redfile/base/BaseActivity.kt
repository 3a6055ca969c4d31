/*
 * Gives every screen shared lifecycle handling and helpers. onCreate registers the screen in
 * ActivityStack and onDestroy removes it, which is how finishLogin finds the login screens beneath
 * the current one. Subclasses set presenter themselves; this class only stores it. Each screen
 * makes one loading dialog on first use, reuses it, and dismisses it on destroy.
 */
package com.calleza.redfile.base

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.calleza.redfile.activity.LoginPwdActivity
import com.calleza.redfile.activity.LoginSmsActivity
import com.calleza.redfile.activity.RegisterActivity
import com.calleza.redfile.util.ActivityStack

/** Calls [block] with the text after each change of [et]. */
internal fun watchText(et: EditText, block: (String) -> Unit) {
    et.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // A null Editable is passed on as an empty string, so block never receives null.
            block(s?.toString() ?: "")
        }
    })
}

/**
 * Base of the app's screens: onCreate sets the layout, then runs initImmersionBar, initViews and
 * initData in that order.
 */
abstract class BaseActivity<P> : AppCompatActivity() {

    var presenter: P? = null

    private var loadingDialog: ProgressDialog? = null

    abstract fun getLayoutId(): Int

    open fun initImmersionBar() {}

    open fun initViews() {}

    open fun initData(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().addActivity(this)
        setContentView(getLayoutId())
        initImmersionBar()
        initViews()
        initData(savedInstanceState)
    }

    override fun onDestroy() {
        loadingDialog?.dismiss()
        ActivityStack.getInstance().removeActivity(this)
        super.onDestroy()
    }

    fun getContext(): Context = this

    fun showLoading() = showLoading("")

    @Suppress("DEPRECATION")
    open fun showLoading(msg: String) {
        if (isFinishing) return
        // The dialog is created once and kept in loadingDialog, so repeated calls reuse it and
        // only change its message.
        val dialog = loadingDialog ?: ProgressDialog(this).also {
            it.setCancelable(false)
            loadingDialog = it
        }
        dialog.setMessage(msg)
        // show is skipped while the dialog is visible, so repeated calls only update the message.
        if (!dialog.isShowing) dialog.show()
    }

    open fun hideLoading() {
        loadingDialog?.dismiss()
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the decor view's token when nothing has focus.
        val token = (currentFocus ?: window.decorView).windowToken
        imm.hideSoftInputFromWindow(token, 0)
    }

    fun EditText.onTextChanged(block: (String) -> Unit) = watchText(this, block)

    /** Closes the login and register screens left under this one. */
    fun finishLogin() {
        val screens = listOf<Class<*>>(LoginPwdActivity::class.java, LoginSmsActivity::class.java, RegisterActivity::class.java)
        // Loops over a copy, so the stack can change while screens are finished without disturbing
        // the loop.
        for (activity in ArrayList(ActivityStack.getInstance().getActivities())) {
            // The current screen is spared even when it is one of the listed classes.
            if (activity !== this && activity.javaClass in screens) activity.finish()
        }
    }
}
