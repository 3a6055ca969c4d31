/*
 * Builds the account and settings menu. Each row routes to an activity or a dialog, and the stored
 * acctStatus and acctLogged preferences decide what the account rows do and show.
 * updateAccountView runs on every resume, so the menu reflects any change made on the login,
 * register or password screens. Logging out goes through a confirmation dialog whose confirm
 * button calls LogoutPresenter.logout and then closes the dialog.
 */
package com.calleza.redfile.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.calleza.redfile.R
import com.calleza.redfile.activity.AboutActivity
import com.calleza.redfile.activity.FeedbackActivity
import com.calleza.redfile.activity.HelpActivity
import com.calleza.redfile.activity.LoginPwdActivity
import com.calleza.redfile.activity.ModifyPwdActivity
import com.calleza.redfile.activity.RegisterActivity
import com.calleza.redfile.base.BaseFragment
import com.calleza.redfile.presenter.LogoutPresenter
import com.calleza.redfile.util.PreferenceDelegate
import com.calleza.redfile.util.ToastUtils
import com.calleza.redfile.contract.LogoutView
import com.calleza.redfile.widget.dialog.RateDialog
import kotlinx.android.synthetic.main.fragment_main_meun.*

class MainMeunFragment : BaseFragment<LogoutPresenter>(), LogoutView,
    View.OnClickListener {

    // Created on first use and kept; later taps show the same instance again, and only if it is
    // not already visible.
    private var rateDialog: RateDialog? = null

    // Login flag from preferences, with false passed as the default; it gates the password and
    // logout rows.
    private val acctStatus by PreferenceDelegate<Boolean>("acctStatus", false)
    // Stored phone number, with an empty string as the default; it is shown masked in
    // updateAccountView.
    private val acctLogged by PreferenceDelegate<String>("acctLogged", "")

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_meun
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        rl_modify_pwd.setOnClickListener(this)
        rl_recommended_to_friends.setOnClickListener(this)
        rl_opinions_and_feedback.setOnClickListener(this)
        rl_help.setOnClickListener(this)
        rl_about.setOnClickListener(this)
        btn_login.setOnClickListener(this)

        tv_logout.setOnClickListener(this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = LogoutPresenter()
        presenter!!.attachView(this)
    }

    // Refreshes on every resume so a login or logout done in another activity shows on return.
    override fun onResume() {
        super.onResume()
        updateAccountView()
    }

    override fun onClick(v: View?) {
        // The !! throws if a click arrives without a view.
        when (v!!.id) {
            R.id.rl_modify_pwd -> {
                // Changing the password needs a login; otherwise a toast asks the user to sign in
                // first.
                if (acctStatus) {
                    startActivity(Intent(hostActivity, ModifyPwdActivity::class.java))
                } else {
                    ToastUtils.showShort("您还未登录，请先登录")
                }
            }
            R.id.rl_recommended_to_friends -> showRateDialog()
            R.id.rl_opinions_and_feedback -> startActivity(Intent(hostActivity, FeedbackActivity::class.java))
            R.id.rl_help -> startActivity(Intent(hostActivity, HelpActivity::class.java))
            R.id.rl_about -> startActivity(Intent(hostActivity, AboutActivity::class.java))
            R.id.btn_login -> startActivity(Intent(hostActivity, LoginPwdActivity::class.java))
            // The same row logs out when signed in and opens registration when not;
            // updateAccountView sets its label to match.
            R.id.tv_logout -> {
                if (acctStatus) {
                    showLogoutDialog()
                } else {
                    startActivity(Intent(hostActivity, RegisterActivity::class.java))
                }
            }
        }
    }

    private fun showRateDialog() {
        if (rateDialog != null) {
            if (!rateDialog!!.isShowing) {
                rateDialog!!.show()
            }
        } else {
            rateDialog = RateDialog(
                hostActivity!!,
                "http://a.app.qq.com/o/simple.jsp?pkgname=com.calleza.redfile"
            )
            rateDialog!!.show()
        }
    }

    private fun showLogoutDialog() {
        // A new dialog is built on each tap, and both buttons keep a reference to it so they can
        // dismiss it.
        val materialDialog = MaterialDialog(hostActivity as Context).apply {
            customView(R.layout.dialog_logout_view, null, false)
            getCustomView().findViewById<View>(R.id.bt_dialog_cancel).setOnClickListener(CancelClickListener(this))
            // Inside apply, this is the dialog; this@MainMeunFragment gives the listener the
            // fragment so it can reach the presenter.
            getCustomView().findViewById<View>(R.id.bt_dialog_yes).setOnClickListener(LogoutConfirmListener(this, this@MainMeunFragment))
        }
        materialDialog.show()
    }

    override fun updateAccountView() {
        val loggedIn = acctStatus
        val mobile = acctLogged
        if (loggedIn) {
            // Replaces indices 3 to 6 with four stars, e.g. 13812345678 becomes 138****5678.
            tv_account.text = mobile.replaceRange(3, 7, "****")
            btn_login.visibility = View.GONE
            // Logged in: the account row replaces the login button, and the menu row takes the
            // string for that state.
            rl_account.visibility = View.VISIBLE
            tv_logout.text = getString(R.string.my_info_menu_item_2)
        } else {
            // Logged out: the login button returns and the account row is hidden.
            btn_login.visibility = View.VISIBLE
            rl_account.visibility = View.GONE
            tv_logout.text = getString(R.string.my_info_menu_item_menu_item_2)
        }
    }

    // A nested, non-inner class, so the fragment is passed in explicitly to reach its presenter.
    class LogoutConfirmListener(private val dialog: MaterialDialog, private val fragment: MainMeunFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            // Starts the logout and closes the dialog right away; the dialog does not wait for the
            // logout to finish.
            fragment.presenter!!.logout()
            dialog.dismiss()
        }
    }

    class CancelClickListener(private val dialog: MaterialDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

}
