/*
 * Lists, in a horizontal row, the apps that can receive one file and sends the file to whichever
 * app the user taps. Construction inflates the layout, sizes the window and wires the views. The
 * wiring ends by starting a background scan whose result fills the adapter on the main thread. The
 * scan's subscription is kept in disposables, which dismiss clears.
 */
package com.calleza.redfile.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calleza.redfile.R
import com.calleza.redfile.adapter.AppsAdapter
import com.calleza.redfile.bean.AppInfo
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.AppUtils
import com.calleza.redfile.util.MimeUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * The window setup casts context to Activity, so passing any other kind of Context throws
 * ClassCastException during construction.
 */
class AppShareDialog(private val context: Context, private val fileInfo: FileInfo) : Dialog(context, R.style.Dialog) {
    private var progressBar: ContentLoadingProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var cancelButton: TextView? = null
    private var appList: ArrayList<AppInfo>? = null
    private var adapter: AppsAdapter? = null
    private val disposables = CompositeDisposable()

    /**
     * The layout must be set first, because both following steps look up views in it.
     */
    init {
        setContentView(R.layout.app_share_dialog)
        setupWindow()
        initViews()
    }

    private fun setupWindow() {
        val window = window!!
        val layoutParams = window.attributes
        window.setGravity(Gravity.BOTTOM)

        val wm = (context as Activity).windowManager
        val display = wm.defaultDisplay
        layoutParams.width = display.width
        // Full width, content height and bottom gravity together make a sheet along the screen's
        // lower edge.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        onWindowAttributesChanged(layoutParams)
        setCanceledOnTouchOutside(true)
    }

    private fun initViews() {
        progressBar = findViewById(R.id.progress_bar)
        recyclerView = findViewById(R.id.list_view)
        cancelButton = findViewById(R.id.cancel_btn)

        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.setHasFixedSize(true)
        // The list starts empty, so the adapter shows nothing until loadApps passes the scanned
        // list to setList.
        appList = ArrayList()

        adapter = AppsAdapter(appList!!)
        recyclerView?.adapter = adapter
        adapter!!.setOnItemClickListener { _, _, position ->
            val appInfo = adapter!!.getItem(position)

            // A null path throws here, before any intent is built.
            val path = fileInfo.path!!
            val file = File(path)

            val intent = Intent(Intent.ACTION_SEND)
            // Naming the component makes the intent explicit, so no chooser appears and only the
            // tapped app receives it.
            intent.component = ComponentName(appInfo.packageName!!, appInfo.mainClassName!!)
            intent.type = MimeUtils.getMimeType(file)

            var uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val authority = "com.calleza.redfile.fileprovider"
                uri = FileProvider.getUriForFile(context, authority, file)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } else {
                uri = Uri.fromFile(file)
            }

            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)

            if (isShowing) {
                dismiss()
            }
        }

        cancelButton?.setOnClickListener {
            disposables.dispose()
            dismiss()
        }

        loadApps()
    }

    private fun loadApps() {
        progressBar!!.show()

        // The emitted 1 only starts the chain: map ignores it and runs the scan on the io
        // scheduler.
        val observable = Observable.just(1)
            .map {
                // A null result from the scan becomes an empty list, so setList never receives
                // null.
                AppUtils.findFileShareApps(context, File(fileInfo.path!!)) ?: ArrayList()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                adapter!!.setList(it)
                progressBar!!.hide()
            }, {
                // On failure the list stays empty and only the progress bar is hidden.
                it.printStackTrace()
                progressBar!!.hide()
            })
        disposables.add(observable)
    }

    // However the dialog closes (cancel, back key, outside touch, an app picked), a pending scan is
    // disposed so it neither holds the screen nor updates the closed dialog.
    override fun dismiss() {
        disposables.dispose()
        super.dismiss()
    }
}
