/*
 * Shows an agreement page in a WebView under a white title bar with a back button and a progress
 * bar. initData enables JavaScript, holds back network images and loads the page, and a
 * WebChromeClient then feeds load progress into loading_progress, which initViews makes visible.
 * At progress 100 the client lets images load and hides the bar. onDestroy destroys the WebView
 * after the activity's own teardown.
 */
package com.calleza.redfile.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.contract.ProtocolView
import com.calleza.redfile.base.BaseActivity
import kotlinx.android.synthetic.main.activity_protocol.*

class ProtocolActivity : BaseActivity<Any>(), ProtocolView, View.OnClickListener {

    override fun getLayoutId(): Int = R.layout.activity_protocol

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData(savedInstanceState: Bundle?) {
        val webView = findViewById<WebView>(R.id.wb_view)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Network images stay blocked while the page loads and are unblocked only when
        // onProgressChanged reports 100.
        webSettings.blockNetworkImage = true
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.loadUrl(" http://app.example/app/help/agreement.html")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Only exactly 100 counts as done: 40 just moves the bar, while 100 also unblocks
                // images and hides it.
                if (newProgress == 100) {
                    webSettings.blockNetworkImage = false
                    loading_progress.progress = newProgress
                    loading_progress.visibility = View.GONE
                } else {
                    loading_progress.progress = newProgress
                }
            }
        }

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_back -> onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView that initData loaded.
        wb_view.destroy()
    }

    override fun initImmersionBar() {

        var immersionBar = ImmersionBar.with(this)
        immersionBar.titleBar(R.id.view_top_bar)
        immersionBar.statusBarDarkFont(true)
        immersionBar.statusBarColor(R.color.colorFFFFFF)
        immersionBar.statusBarDarkFont(true, 0.15f)
        immersionBar.init()

    }

    override fun initViews() {
        tv_title.text = getString(R.string.str_help_protocol)
        iv_back.setOnClickListener(this)
        loading_progress.visibility = View.VISIBLE
    }
}
