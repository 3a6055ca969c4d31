/*
 * Builds a bottom dialog listing the apps that can view one file, and starts a view intent aimed
 * at the app the user taps. The init order matters: the layout is set before the window is shaped
 * and before views are looked up. RateDialog uses setupBottomSheet as well.
 */
package com.calleza.redfile.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calleza.redfile.R
import com.calleza.redfile.adapter.FileOpenAdapter
import com.calleza.redfile.bean.AppInfo
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.AppUtils
import com.calleza.redfile.util.MimeUtils
import java.io.File

/**
 * "Open with" bottom sheet: lists the apps that can view the file, and a tap opens the file in the
 * chosen app.
 */
class FileActionDialog(private val activity: Activity, private val fileInfo: FileInfo) :
    Dialog(activity, R.style.Dialog) {
    private val adapter = FileOpenAdapter()

    init {
        setContentView(R.layout.dialog_file_action)
        setupWindow()
        initViews()
    }

    /** A full-width sheet at the bottom of the screen that a tap outside closes. */
    private fun setupWindow() = setupBottomSheet(this)

    private fun initViews() {
        val recyclerView = findViewById<RecyclerView>(R.id.rv_apps)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
        // AppUtils supplies the candidate apps for the file path, and the list is filled once, at
        // construction.
        adapter.setList(AppUtils.findViewFileApps(activity, File(fileInfo.path)))
        adapter.setOnItemClickListener { _, _, position ->
            openWith(adapter.getItem(position))
            dismiss()
        }
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener { dismiss() }
    }

    private fun openWith(appInfo: AppInfo) {
        val file = File(fileInfo.path)
        val intent = Intent(Intent.ACTION_VIEW)
        // The component is explicit, so the intent goes only to that app; a null name throws at
        // !!.
        intent.component = ComponentName(appInfo.packageName!!, appInfo.mainClassName!!)
        // From Android N on, a FileProvider content URI with a read grant replaces the file URI;
        // the authority must match the provider the app declares.
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            FileProvider.getUriForFile(activity, "com.calleza.redfile.fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(uri, MimeUtils.getMimeType(file))
        activity.startActivity(intent)
    }
}

internal fun setupBottomSheet(dialog: Dialog) {
    val window = dialog.window!!
    val layoutParams = window.attributes
    window.setGravity(Gravity.BOTTOM)
    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    // Assigning the attributes back applies the width and height changes to the window.
    window.attributes = layoutParams
    dialog.setCanceledOnTouchOutside(true)
}
