/*
 * Shows a file as a single icon in the file_icon_120 layout, and can collapse itself vertically
 * with a scale animation. setFileInfo is the only public way to set content. It picks one private
 * setter by file kind, and each setter sets the visibility of the plain icon, the thumbnail
 * container, the video mark and the suffix text, so a reused view keeps nothing from its previous
 * file. Image and video files get a thumbnail loaded by Glide. Other files get a default icon with
 * their suffix drawn over it.
 */
package com.calleza.redfile.widget.fileicon

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.util.FileUtils

class FileIcon120View : FrameLayout {
    private lateinit var iconView: ImageView
    private lateinit var iconContainer: FrameLayout
    private var thumbView: ImageView? = null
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


    /**
     * Every constructor calls this, so all child references exist before any setter runs; the
     * suffix font is loaded from assets each time a view is built.
     */
    private fun initView(context: Context) {
        View.inflate(context, R.layout.file_icon_120, this)
        iconView = findViewById(R.id.iv_icon)
        iconContainer = findViewById(R.id.fl_iv)
        thumbView = findViewById(R.id.iv_thumb)
        videoMark = findViewById(R.id.iv_video_mark)
        suffixText = findViewById(R.id.tv_suffix)
        val typeface = Typeface.createFromAsset(context.assets, "Aquatico-Regular.otf")
        suffixText.typeface = typeface
    }

    private fun setImageId(srcId: Int) {
        suffixText.visibility = View.GONE
        iconContainer.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(srcId)
    }

    /**
     * While loading, and if the load fails, Glide shows ic_type_default; centerCrop fills the
     * thumbnail without distortion, and a new into on the same target replaces the earlier
     * request.
     */
    private fun setImagePath(imagePath: String) {
        if (thumbView == null) return
        suffixText.visibility = View.GONE
        iconView.visibility = View.GONE
        iconContainer.visibility = View.VISIBLE
        videoMark.visibility = View.GONE
        val builder = GlideApp.with(this)
            .asBitmap()
            .load(imagePath)
            .placeholder(R.drawable.ic_type_default)
            .error(R.drawable.ic_type_default)
        builder.centerCrop().into(thumbView!!)
    }

    /**
     * A null or empty suffix still shows the default icon but hides the label: "" gives a bare
     * icon, while ".pdf" gives the icon labelled .pdf.
     */
    private fun setSuffix(suffix: String?) {
        iconContainer.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        suffixText.visibility = View.VISIBLE
        iconView.setImageResource(R.drawable.ic_type_default)
        if (TextUtils.isEmpty(suffix)) {
            suffixText.visibility = View.GONE
        } else {
            suffixText.text = suffix
        }
    }

    private fun setVideoPath(videoPath: String) {
        if (thumbView == null) return
        suffixText.visibility = View.GONE
        iconView.visibility = View.GONE
        iconContainer.visibility = View.VISIBLE
        videoMark.visibility = View.VISIBLE
        val builder = GlideApp.with(this).asBitmap().load(videoPath).placeholder(R.drawable.ic_type_video)
            .error(R.drawable.ic_type_video)
        builder.centerCrop().into(thumbView!!)
    }

    /**
     * The checks run in order, so a directory wins over encryptType, and encryptType 1 or 2 wins
     * over the image and video tests; an encrypted image shows ic_type_private or
     * ic_type_pwd_lock, not its thumbnail.
     */
    fun setFileInfo(fileInfo: FileInfo) {
        when {
            fileInfo!!.isDirectory -> setImageId(R.drawable.ic_type_default)
            fileInfo!!.encryptType == 1 -> setImageId(R.drawable.ic_type_private)
            fileInfo!!.encryptType == 2 -> setImageId(R.drawable.ic_type_pwd_lock)
            FileUtils.isImage(fileInfo) -> setImagePath(fileInfo.path)
            FileUtils.isVideo(fileInfo) -> setVideoPath(fileInfo.path)
            else -> setSuffix(fileInfo.suffix)
        }
    }

    /**
     * The four scaleY keyframes are spread evenly over 300 ms, about 100 ms per step: up to 1.24,
     * back to 1.0, then down to 0. The view stays flat until scaleY is reset, and the listener is
     * told when this happens.
     */
    fun playHeightAnimation(listener: Animator.AnimatorListener) {
        val objectAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.0F, 1.24F, 1.0F, 0F).apply {
            duration = 300
            repeatCount = 0
            interpolator = LinearInterpolator()
            addListener(listener)
        }
        objectAnimator.start()
    }

    fun showZipSuffix() {
        setSuffix(".zip")
    }
}
