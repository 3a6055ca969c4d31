/*
 * Shows short or long toasts through the single Toast kept in toast. It is made on first use from
 * the application context; after that only its text and duration change, so a new message replaces
 * the one showing rather than queuing behind it. Every extra name routes to showShort or
 * showResource.
 */
package com.calleza.redfile.util

import android.widget.Toast
import com.calleza.redfile.MyApplication

object ToastUtils {
    private var toast: Toast? = null

    // The other names the screens call it by: one implementation, showShort / showResource.
    val instance get() = this
    val toaster get() = this
    fun show(message: CharSequence) = showShort(message)
    fun showToast(message: CharSequence) = showShort(message)
    fun showMessage(message: CharSequence) = showShort(message)
    fun showError(message: CharSequence) = showShort(message)
    fun showText(message: CharSequence) = showShort(message)
    fun showTextRes(resId: Int) = showResource(resId)

    /**
     * 资源方式调用
     */
    fun showResource(resId: Int) {
        // Throws if the application context is unset or resId names no string resource.
        val message: String =
            MyApplication.appContext!!.getResources().getString(resId)
        if (toast != null) {
            toast!!.setText(message)
            // Duration is set on every reuse because showLong may have left the shared toast set
            // to long.
            toast!!.duration = Toast.LENGTH_SHORT
        } else {
            toast = Toast.makeText(
                MyApplication.appContext,
                "",
                Toast.LENGTH_SHORT
            )
            toast!!.setText(message)
        }
        toast!!.show()
    }

    /**
     * 短时显示
     *
     */
    fun showShort(message: CharSequence) {
        //保证同时只会显示一个，否则会显示多次
        if (toast != null) {
            toast!!.setText(message)
            toast!!.duration = Toast.LENGTH_SHORT
        } else {
            toast = Toast.makeText(
                MyApplication.appContext,
                "",
                Toast.LENGTH_SHORT
            )
            toast!!.setText(message)
        }
        toast!!.show()
    }

    /**
     * 长时显示
     *
     */
    fun showLong(message: CharSequence) {
        //保证同时只会显示一个，否则会显示多次
        if (toast != null) {
            toast!!.setText(message)
            toast!!.duration = Toast.LENGTH_LONG
        } else {
            toast = Toast.makeText(
                MyApplication.appContext,
                "",
                Toast.LENGTH_LONG
            )
            toast!!.setText(message)
        }
        toast!!.show()
    }
}
