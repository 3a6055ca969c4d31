package com.calleza.redfile.util

import android.widget.Toast
import com.calleza.redfile.MyApplication

object ToastUtils {
    private var toast: Toast? = null

    /**
     * 资源方式调用
     */
    fun showResource(resId: Int) {
        val message: String =
            MyApplication.Companion.getAppContext()!!.getResources().getString(resId)
        if (toast != null) {
            toast!!.setText(message)
        } else {
            toast = Toast.makeText(
                MyApplication.Companion.getAppContext(),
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
        } else {
            toast = Toast.makeText(
                MyApplication.Companion.getAppContext(),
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
        } else {
            toast = Toast.makeText(
                MyApplication.Companion.getAppContext(),
                "",
                Toast.LENGTH_LONG
            )
            toast!!.setText(message)
        }
        toast!!.show()
    }
}
