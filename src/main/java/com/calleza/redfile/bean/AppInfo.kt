/*
 * Holds an application's name, package name, main activity name and icon, each nullable.
 */
package com.calleza.redfile.bean

import android.graphics.drawable.Drawable

data class AppInfo(
    var appName: String?, //应用程序名字
    var packageName: String?, //应用程序包名
    var mainClassName: String?, //主activity的名字
    var appIcon: Drawable? //应用程序图标
)
