/*
 * Offers rename and delete for one file in a bottom sheet, reporting the choice to optionListener
 * and then closing; cancel closes without reporting anything.
 */
package com.calleza.redfile.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.widget.TextView
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.OptionEvent
import com.calleza.redfile.listener.OnFileOptionListener

/**
 * Reduced sheet with only rename and delete (its second button, share_btn, reads "delete": both
 * step-2 screens read 5 as delete), with OptionEvent's codes.
 */
class FileSimpleOptionDialog(private val activity: Activity, fileInfo: FileInfo, private val optionListener: OnFileOptionListener) : Dialog(activity, R.style.Dialog) {
    /**
     * It is exposed read-only, and the shown code never reassigns it.
     */
    var fileInfo: FileInfo = fileInfo
        private set

    init {
        setContentView(R.layout.file_simple_option_dialog)
        setupWindow()
        setupClicks()
    }

    /**
     * The window is placed as in FileOptionDialog: full width, content height, y offset by the
     * display height, and closable by a touch outside.
     */
    private fun setupWindow() {
        val window = this.window!!
        val layoutParams = window.attributes
        layoutParams.x = 0
        val wm = activity.windowManager
        val display = wm.defaultDisplay
        layoutParams.y = display.height
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        onWindowAttributesChanged(layoutParams)
        setCanceledOnTouchOutside(true)
    }

    private fun setupClicks() {
        // The !! lookups throw during construction if the layout lacks any of these IDs.
        val renameBtn = findViewById<TextView>(R.id.rename_btn)!!
        val deleteBtn = findViewById<TextView>(R.id.share_btn)!!
        val cancelBtn = findViewById<TextView>(R.id.cancel_btn)!!

        renameBtn.setOnClickListener {
            optionListener.optionEvent(OptionEvent.RENAME, fileInfo)
            dismiss()
        }

        // The handler reports first and then dismisses, so the listener gets the file while the
        // sheet is still up.
        deleteBtn.setOnClickListener {
            optionListener.optionEvent(OptionEvent.DELETE, fileInfo)
            dismiss()
        }

        cancelBtn.setOnClickListener { dismiss() }
    }
}
