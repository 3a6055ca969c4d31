/*
 * Finds installed apps that can receive text or a file through Android intents, filters them with
 * fixed rules, and returns each match's label, package, activity and icon as AppInfo. The share
 * lookups build an ACTION_SEND intent and the view lookup builds an ACTION_VIEW intent. All three
 * query the package manager and keep matches through isKnownShareTarget or isAllowedShareTarget.
 * The object also reads the app's version name and builds a device fingerprint.
 */
package com.calleza.redfile.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.calleza.redfile.bean.AppInfo
import common.android.util.DeviceUtils
import java.io.File

/**
 * 提供操作第三方APP
 */
object AppUtils {

    /**
     * Read in step with shareActivities by index: entry i here matches only together with entry i
     * there, so both lists must keep the same length and order.
     */
    private val sharePackages: List<String> = listOf(
        "com.tencent.mobileqq",
        "com.tencent.tim",
        "com.tencent.mm",
        "com.tencent.wework",
        "com.alibaba.android.rimet",
        "com.taou.maimai",
        "com.immomo.momo",
        "com.p1.mobile.putong"
    )

    private val shareActivities: List<String> = listOf(
        "com.tencent.mobileqq.activity.JumpActivity",
        "com.tencent.mobileqq.activity.JumpActivity",
        "com.tencent.mm.ui.tools.ShareImgUI",
        "com.tencent.wework.launch.AppSchemeLaunchActivity",
        "com.alibaba.android.rimet.biz.BokuiActivity",
        "com.taou.maimai.activity.ShareToActivity",
        "com.immomo.momo.feed.activity.SharePublishFeedActivity",
        "com.p1.mobile.putong.ui.messages.SelectContactAct"
    )

    /**
     * 查找使用系统自带分享接口的第三方APP
     */
    fun findTextShareApps(context: Context, content: String): ArrayList<AppInfo>? {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, content)
        }
        val appList = ArrayList<AppInfo>()
        val packManager = context.packageManager
        val resInfo = packManager.queryIntentActivities(intent, 0)
        // Returns null when no activity handles the intent at all, but returns an empty list when
        // some do and none passes the filter.
        if (resInfo.isEmpty()) {
            return null
        }
        resInfo.forEach { info ->
            val appName = info.loadLabel(packManager).toString()
            val packageName = info.activityInfo.packageName
            val activityName = info.activityInfo.name
            if (isKnownShareTarget(appName, packageName, activityName)) {
                appList.add(
                    AppInfo(
                        appName,
                        packageName,
                        activityName,
                        info.loadIcon(packManager)
                    )
                )
            }
        }
        return appList
    }

    fun findFileShareApps(context: Context, file: File): ArrayList<AppInfo>? {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = MimeUtils.getMimeType(file)
        val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri =
                FileProvider.getUriForFile(context, "com.calleza.redfile.fileprovider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            uri
        } else {
            Uri.fromFile(file)
        }
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        val appList = ArrayList<AppInfo>()
        val packManager = context.packageManager
        val resInfo = packManager.queryIntentActivities(intent, 0)
        if (resInfo.isEmpty()) {
            return null
        }
        resInfo.forEach { info ->
            val appName = info.loadLabel(packManager).toString()
            val packageName = info.activityInfo.packageName
            val activityName = info.activityInfo.name
            if (isKnownShareTarget(appName, packageName, activityName)) {
                val appicon = info.loadIcon(packManager)
                appList.add(
                    AppInfo(
                        appName,
                        packageName,
                        activityName,
                        appicon
                    )
                )
            }
        }
        return appList
    }

    /**
     * Unlike the share lookups, this returns an empty list rather than null when nothing handles
     * the intent. It filters with isAllowedShareTarget, which looks only at the label and the
     * package, not the activity.
     */
    fun findViewFileApps(context: Context, file: File): ArrayList<AppInfo> {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK allows an activity to be started with this intent from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val mimeType = MimeUtils.getMimeType(file)
        val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri =
                FileProvider.getUriForFile(context, "com.calleza.redfile.fileprovider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            uri
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(fileUri, mimeType)
        val appList = ArrayList<AppInfo>()
        val packManager = context.packageManager
        val resInfo = packManager.queryIntentActivities(intent, 0)
        if (resInfo.isEmpty()) {
            return appList
        }
        resInfo.forEach { info ->
            val appName = info.loadLabel(packManager).toString()
            val packageName = info.activityInfo.packageName
            val activityName = info.activityInfo.name
            if (isAllowedShareTarget(appName, packageName)) {
                val appIcon = info.loadIcon(packManager)
                appList.add(AppInfo(appName, packageName, activityName, appIcon))
            }
        }
        return appList
    }

    /**
     * Falls back to the empty string when the package lookup throws NameNotFoundException.
     */
    fun getVersionName(context: Context): String {
        var versionName = ""
        try {
            versionName = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    fun isKnownShareTarget(
        appName: String,
        packageName: String,
        activityName: String
    ): Boolean {
        // A resolved activity matches only if both its package and its activity name equal,
        // ignoring case, the two entries at the same index.
        for (i in 0..sharePackages.lastIndex) {
            val keyPackage = sharePackages[i]
            val keyActivity = shareActivities[i]
            if (packageName.equals(keyPackage, true) && activityName.equals(keyActivity, true)) {
                return true
            }
        }
        // Outside the list, any app whose label contains 邮箱 or 邮件 (mail words), or whose package
        // name contains "email" in any case, is accepted whatever its activity.
        if (appName.contains("邮箱") || appName.contains("邮件") || packageName.contains(
                "email",
                true
            )
        ) {
            return true
        }

        return false
    }

    fun isAllowedShareTarget(
        appName: String,
        packageName: String
    ): Boolean {
        // This app's own package is never offered, compared ignoring case. Apart from that, any
        // label containing 发送 ("send") is excluded.
        if (packageName.equals("com.calleza.redfile", true)) {
            return false
        }
        return !appName.contains("发送")
    }

    fun getDeviceId(context: Context): String {
        val displayMetrics = context.resources.displayMetrics

        // Joins the DeviceUtils id, the Build fields and the DisplayMetrics text into one string,
        // then passes its bytes to ResponseCodes.sha256Hex. Any change in those fields or in the
        // screen metrics changes the result.
        return ResponseCodes.sha256Hex(
            (DeviceUtils.getDeviceId(context) + getDeviceInfo() + displayMetrics).toByteArray()
        )
    }

    /**
     * The fields are appended with no separator, so the order of the appends fixes the resulting
     * string.
     */
    fun getDeviceInfo(): String {
        //ID  系统默认的版本号和内部版本号
        var info: String = Build.ID
        info += Build.SERIAL
        //HARDWARE 硬件名
        info += Build.HARDWARE
        //MANUFACTURER 硬件生产厂商名
        info += Build.MANUFACTURER
        //BRAND 手机品牌名
        info += Build.BRAND
        //MODEL 手机型号
        info += Build.MODEL

        return info
    }

}
