/*
 * Splash screen that checks storage read and write permissions, then routes to GuidActivity on
 * first launch or MainActivity otherwise. After 200 ms it either schedules navigateMessage on
 * handler after 1200 ms, if both permissions are held, or requests them through EasyPermissions
 * with code 1001. A grant schedules navigation after 1000 ms. A denial asks again, unless some
 * permission is permanently denied, in which case a toast is shown and the activity finishes.
 * Handling the message starts the next screen and finishes the splash; onDestroy drops pending
 * messages.
 */
package com.calleza.redfile.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.util.SharedPrefUtil
import com.calleza.redfile.util.ToastUtils
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements PermissionCallbacks so EasyPermissions can report grant and denial results back here.
 */
class SplashActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * The handler message code that triggers navigation.
     */
    private val navigateMessage = 1111
    /**
     * Created in onCreate before any message is posted; every delayed navigation goes through it.
     */
    lateinit var handler: Handler

    /**
     * Reached through EasyPermissions after onRequestPermissionsResult forwards the system result.
     */
    override fun onPermissionsGranted(reqCode: Int, perms: MutableList<String>) {
        handler.sendEmptyMessageDelayed(navigateMessage, 1000)
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        // Only RESULT_OK triggers a re-check; any other result code schedules nothing, and the
        // splash stays up.
        if (resultCode == Activity.RESULT_OK) {
            if (EasyPermissions.hasPermissions(
                    this,
                    *arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            ) {
                handler.sendEmptyMessageDelayed(navigateMessage, 1000)
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.str_permission),
                    1001,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        var immersionBar = ImmersionBar.with(this)
        immersionBar.transparentStatusBar()
        immersionBar.statusBarColor(R.color.colorFFFFFF)
        immersionBar.statusBarDarkFont(true, 0.15f)
        immersionBar.hideBar(BarHide.FLAG_HIDE_BAR)
        immersionBar.init()

        handler = Handler(object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                when (msg.what) {
                    navigateMessage -> {
                        // isFirstIn is cleared after the guide starts, so later launches go
                        // straight to MainActivity.
                        if (SharedPrefUtil.instance.isFirstIn) {
                            //首次进入，显示引导页
                            val intent = Intent(this@SplashActivity, GuidActivity::class.java)
                            startActivity(intent)
                            SharedPrefUtil.instance.isFirstIn = false
                        } else {
                            val intent = Intent(this@SplashActivity, MainActivity::class.java)
                            startActivity(intent)
                        }

                        // Both routes finish the splash, so returning from the next screen does
                        // not land here.
                        finish()
                        return true
                    }
                }
                // Message codes other than navigateMessage are left unhandled by this callback.
                return false
            }
        })


        // The permission check runs 200 ms after onCreate, posted on the window's decor view.
        window.decorView.postDelayed(Runnable {
            if (EasyPermissions.hasPermissions(
                    this,
                    *arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            ) {
                handler.sendEmptyMessageDelayed(navigateMessage, 1200)
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.str_permission),
                    1001,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }, 200)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending navigateMessage so no screen is started after the splash is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(reqCode: Int, perms: MutableList<String>) {
        // Once a permission is permanently denied, asking again cannot succeed, so the app shows a
        // toast and closes after 200 ms.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            ToastUtils.showToast("Redfile需要获取读写存储权限,请设置")
            window.decorView.postDelayed(Runnable {
                finish()
            }, 200)
        } else {
            ToastUtils.showToast(getString(R.string.permission_error))
            // A plain denial re-requests, which repeats until the user grants both permissions or
            // permanently denies one.
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.str_permission),
                1001,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Back is ignored, so the splash ends only through navigation or the permanent-denial exit.
     */
    override fun onBackPressed() {
        //禁止返回键
    }
}
