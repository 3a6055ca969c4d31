/*
 * Shows the installed version name and asks VersionPresenter for the server's latest version,
 * which arrives through showVersion. The presenter is attached in initData and detached in
 * onDestroy, so it holds the screen only while the screen exists.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import com.calleza.redfile.R
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.contract.VersionContractView
import com.calleza.redfile.presenter.VersionPresenter
import kotlinx.android.synthetic.main.activity_about.*

/**
 * About: the app's version, the latest version from the server, and the user agreement.
 */
class AboutActivity : BaseActivity<VersionPresenter>(), VersionContractView {

    override fun getLayoutId(): Int = R.layout.activity_about

    override fun initViews() {
        tv_title.setText(R.string.about)
        tv_version.text = packageManager.getPackageInfo(packageName, 0).versionName
        iv_back.setOnClickListener { finish() }
        tv_protocol.setOnClickListener { startActivity(Intent(this, ProtocolActivity::class.java)) }
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = VersionPresenter()
        // Attaching comes first, so the presenter already has a view when checkVersion runs.
        presenter!!.attachView(this)
        presenter!!.checkVersion()
    }

    override fun showVersion(version: String) {
        // R.string.latest_version is a format string that takes the version as its single
        // argument.
        tv_latest_version.text = getString(R.string.latest_version, version)
    }

    override fun onDestroy() {
        presenter?.detachView()
        super.onDestroy()
    }
}
