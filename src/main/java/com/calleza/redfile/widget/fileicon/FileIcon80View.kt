/*
 * Shows one of three icon forms for a file row: a fixed drawable, a Glide-loaded thumbnail with an
 * optional video badge, or a generic icon with a suffix label. setFileInfo picks the form. Each
 * private setter shows its own views and hides the others, so a reused view never keeps the
 * previous file's form.
 */
package com.calleza.redfile.widget.fileicon

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.util.FileUtils

/**
 * The list-row variant of FileIcon120View: the same three modes (fixed drawable, thumbnail with
 * an optional video badge, generic icon with a suffix label), with a folder icon for directories.
 */
class FileIcon80View : FrameLayout {
    /**
     * These are bound in initView, which every constructor calls, so they are set before
     * setFileInfo can run.
     */
    private lateinit var iconView: ImageView
    private lateinit var iconContainer: FrameLayout
    private lateinit var thumbView: ImageView
    private lateinit var videoMark: ImageView
    private lateinit var suffixText: TextView

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.file_icon_80, this)
        iconView = findViewById(R.id.iv_icon)
        iconContainer = findViewById(R.id.fl_iv)
        thumbView = findViewById(R.id.iv_thumb)
        videoMark = findViewById(R.id.iv_video_mark)
        suffixText = findViewById(R.id.tv_suffix)
        // The suffix font is loaded from assets each time a view is created.
        val typeface = Typeface.createFromAsset(context.assets, "Aquatico-Regular.otf")
        suffixText.typeface = typeface
    }

    /**
     * Used for folders and encrypted files; it hides the thumbnail and the suffix label.
     */
    private fun setImageId(srcId: Int) {
        suffixText.visibility = View.GONE
        iconContainer.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(srcId)
    }

    private fun setThumbPath(path: String, isVideo: Boolean) {
        suffixText.visibility = View.GONE
        iconView.visibility = View.GONE
        iconContainer.visibility = View.VISIBLE
        videoMark.visibility = if (isVideo) View.VISIBLE else View.GONE
        // The type icon stands in while the image loads and when loading fails.
        val fallback = if (isVideo) R.drawable.ic_type_video else R.drawable.ic_type_default
        GlideApp.with(this).load(path).placeholder(fallback).error(fallback).centerCrop()
            .into(thumbView)
    }

    private fun setSuffix(suffix: String?) {
        iconContainer.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(R.drawable.ic_type_default)
        // A null or empty suffix hides the label and leaves the bare generic icon.
        if (TextUtils.isEmpty(suffix)) {
            suffixText.visibility = View.GONE
        } else {
            suffixText.visibility = View.VISIBLE
            suffixText.text = suffix
        }
    }

    fun setFileInfo(fileInfo: FileInfo) {
        // Directories and encrypted files keep their fixed icons even with a media name.
        when {
            // The checks run top down and the first match wins: an encryptType 1 file that
            // FileUtils counts as video shows the private icon, not a thumbnail.
            fileInfo.isDirectory -> setImageId(R.drawable.ic_add_folder)
            fileInfo.encryptType == 1 -> setImageId(R.drawable.ic_type_private)
            fileInfo.encryptType == 2 -> setImageId(R.drawable.ic_type_pwd_lock)
            FileUtils.isImage(fileInfo) -> setThumbPath(fileInfo.path, false)
            FileUtils.isVideo(fileInfo) -> setThumbPath(fileInfo.path, true)
            else -> setSuffix(fileInfo.suffix)
        }
    }
}
