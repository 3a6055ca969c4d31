/*
 * Shows a bottom sheet of actions for one file and reports the chosen action, with the file, to
 * optionListener before closing. The init block inflates the layout, places the window and then
 * binds the views. It chooses which actions appear from whether the file is a directory and from
 * its encryptType.
 */
package com.calleza.redfile.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.OptionEvent
import com.calleza.redfile.listener.OnFileOptionListener

class FileOptionDialog(private val activity: Activity, fileInfo: FileInfo, private val optionListener: OnFileOptionListener) : Dialog(activity, R.style.Dialog) {

    /**
     * It can be read from outside, and only this class could reassign it; the shown code never
     * does.
     */
    var fileInfo: FileInfo = fileInfo
        private set

    init {
        setContentView(R.layout.file_option_dialog)
        setupWindow()
        setupClicks()
    }

    private fun setupWindow() {
        // The window's attributes are edited in place and then passed to
        // onWindowAttributesChanged, not reassigned through window.attributes.
        val window = this.window!!
        val layoutParams = window.attributes
        layoutParams.x = 0
        val wm = activity.windowManager
        val display = wm.defaultDisplay
        // y is set to the full display height, which offsets the window from where its gravity
        // places it.
        layoutParams.y = display.height
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        onWindowAttributesChanged(layoutParams)
        setCanceledOnTouchOutside(true)
    }

    private fun setupClicks() {
        // Each lookup uses !!, so the layout must contain every one of these IDs or construction
        // throws.
        val openLayout = findViewById<LinearLayout>(R.id.open_layout)!!
        val encryptLayout = findViewById<LinearLayout>(R.id.encrypt_layout)!!
        val decryptLayout = findViewById<LinearLayout>(R.id.decrypt_layout)!!
        val deleteLayout = findViewById<LinearLayout>(R.id.delete_layout)!!
        val renameBtn = findViewById<TextView>(R.id.rename_btn)!!
        val shareBtn = findViewById<TextView>(R.id.share_btn)!!
        val cancelBtn = findViewById<TextView>(R.id.cancel_btn)!!

        // 文件夹时，不显示加解密和删除
        if (fileInfo.isDirectory) {
            encryptLayout.visibility = View.GONE
            decryptLayout.visibility = View.GONE
            deleteLayout.visibility = View.GONE
        } else if (fileInfo.encryptType == 0) {
            openLayout.visibility = View.VISIBLE
            encryptLayout.visibility = View.VISIBLE
            decryptLayout.visibility = View.GONE
        } else {
            openLayout.visibility = View.GONE
            encryptLayout.visibility = View.GONE
            decryptLayout.visibility = View.VISIBLE
        }

        // Every action handler reports before it dismisses, so the listener runs while the dialog
        // is still showing.
        openLayout.setOnClickListener {
            // Codes sent to optionEvent are OptionEvent's; cancel sends none.
            optionListener.optionEvent(OptionEvent.OPEN, fileInfo)
            dismiss()
        }

        encryptLayout.setOnClickListener {
            optionListener.optionEvent(OptionEvent.ENCRYPT, fileInfo)
            dismiss()
        }

        decryptLayout.setOnClickListener {
            optionListener.optionEvent(OptionEvent.DECRYPT, fileInfo)
            dismiss()
        }

        deleteLayout.setOnClickListener {
            optionListener.optionEvent(OptionEvent.DELETE, fileInfo)
            dismiss()
        }

        renameBtn.setOnClickListener {
            optionListener.optionEvent(OptionEvent.RENAME, fileInfo)
            dismiss()
        }

        shareBtn.setOnClickListener {
            optionListener.optionEvent(OptionEvent.SHARE, fileInfo)
            dismiss()
        }

        cancelBtn.setOnClickListener { dismiss() }
    }
}
