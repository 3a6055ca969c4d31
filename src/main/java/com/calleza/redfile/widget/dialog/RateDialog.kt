package com.calleza.redfile.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import com.calleza.redfile.R

/**
 * "Recommend to friends": shows the app's download address and offers it to share as text through
 * the system chooser.
 */
class RateDialog(private val context: Activity, private val url: String) :
    Dialog(context, R.style.Dialog) {

    init {
        setContentView(R.layout.dialog_rate)
        setupBottomSheet(this)

        findViewById<TextView>(R.id.tv_content).text = url
        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            // ACTION_SEND with the text/plain type and EXTRA_TEXT reaches any app that accepts
            // shared text. createChooser shows the picker even when the user has set a default
            // app.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, url)
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
            // The dialog closes as soon as the chooser starts, whether or not the user then
            // shares.
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }
}
