/*
 * Shows a help menu of five entries and opens HelpNextActivity for whichever entry is tapped. Each
 * entry passes two extras: "item", a localized title string, and "index", 0 to 4. HelpNextActivity
 * uses these to set its title and to pick which set of pages to build. The back icon goes through
 * onBackPressed.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.GuidView
import com.calleza.redfile.base.BaseActivity
import kotlinx.android.synthetic.main.activity_help.*

class HelpActivity : BaseActivity<Any>(), GuidView, View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_help
    }

    override fun initImmersionBar() {
        // title bar view, dark status bar font on a white bar
        ImmersionBar.with(this).run {
            titleBar(2131231161)
            statusBarDarkFont(true)
            statusBarColor(R.color.white)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    // Registers this activity as the single click listener for the back icon and all five entries,
    // so onClick dispatches on the view id.
    override fun initViews() {
        tv_title.text = getString(R.string.help)
        iv_back.setOnClickListener(this)
        cv_1.setOnClickListener(this)
        cv_2.setOnClickListener(this)
        cv_3.setOnClickListener(this)
        cv_4.setOnClickListener(this)
        cv_5.setOnClickListener(this)
    }

    // Nothing to load, since the menu entries are fixed in the layout.
    override fun initData(savedInstanceState: Bundle?) {
    }

    // One Intent is built up front and started only when the id matches an entry; a null or
    // unmatched view leaves it unused. The index values must stay in step with the when branches
    // in HelpNextActivity.initData; for example, index 2 selects the help_3_* resources.
    override fun onClick(v: View?) {
        val intent = Intent(this, HelpNextActivity::class.java)
        when (v?.id) {
            R.id.cv_1 -> {
                intent.putExtra("item", getString(R.string.how_save_screen_img))
                intent.putExtra("index", 0)
                startActivity(intent)
            }
            R.id.cv_2 -> {
                intent.putExtra("item", getString(R.string.how_del_file))
                intent.putExtra("index", 1)
                startActivity(intent)
            }
            R.id.cv_3 -> {
                intent.putExtra("item", getString(R.string.how_cal_rmb))
                intent.putExtra("index", 2)
                startActivity(intent)
            }
            R.id.cv_4 -> {
                intent.putExtra("item", getString(R.string.how_cal_usd))
                intent.putExtra("index", 3)
                startActivity(intent)
            }
            R.id.cv_5 -> {
                intent.putExtra("item", getString(R.string.how_cal_btc))
                intent.putExtra("index", 4)
                startActivity(intent)
            }
            R.id.iv_back -> {
                onBackPressed()
            }
        }
    }
}
