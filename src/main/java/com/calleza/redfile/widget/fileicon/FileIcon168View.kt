/*
 * Shows a file as an icon in the file_icon_168 layout, using the _sm drawables and ic_add_folder
 * for directories. setFileInfo picks one private setter by file kind, and that setter sets every
 * child's visibility. Images and videos get a centre-cropped Glide thumbnail; video also shows a
 * mark. Other files get a default icon labelled with their suffix. setFileInfoAnim applies the
 * same content, then runs two animations at once: a crossfade from the iv_pb_over mark to the
 * thumbnail container, and a repeated vertical bounce of the whole view.
 */
package com.calleza.redfile.widget.fileicon

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.util.DensityUtil
import com.calleza.redfile.util.FileUtils

class FileIcon168View : FrameLayout {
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
     * Every constructor calls this, so the lateinit children are set before setFileInfo or either
     * animation can touch them.
     */
    private fun initView(context: Context) {
        View.inflate(context, R.layout.file_icon_168, this)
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
     * Glide shows ic_type_default_sm while loading and when the load fails.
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
            .placeholder(R.drawable.ic_type_default_sm)
            .error(R.drawable.ic_type_default_sm)
        builder.centerCrop().into(thumbView!!)
    }

    /**
     * A null or empty suffix leaves the default icon with no label; any other value is drawn over
     * it as given.
     */
    private fun setSuffix(suffix: String?) {
        iconContainer.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        suffixText.visibility = View.VISIBLE
        iconView.setImageResource(R.drawable.ic_type_default_sm)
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
     * The checks run in order: directory first, then encryptType 1 or 2, then image, then video.
     * An encrypted video therefore shows the lock drawable rather than a thumbnail.
     */
    fun setFileInfo(fileInfo: FileInfo) {
        when {
            fileInfo!!.isDirectory -> setImageId(R.drawable.ic_add_folder)
            fileInfo!!.encryptType == 1 -> setImageId(R.drawable.ic_type_private_sm)
            fileInfo!!.encryptType == 2 -> setImageId(R.drawable.ic_type_pwd_lock_sm)
            FileUtils.isImage(fileInfo) -> setImagePath(fileInfo.path)
            FileUtils.isVideo(fileInfo) -> setVideoPath(fileInfo.path)
            else -> setSuffix(fileInfo.suffix)
        }
    }

    /**
     * Evenly spaced keyframes over 300 ms: about 100 ms each to reach 1.24, then 1.0, then 0,
     * where the view stays flattened.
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

    /**
     * setFileInfo runs first so the right children are visible. fl_iv starts at alpha 0, so the
     * first frame shows only the mark. For files that are neither image nor video, fl_iv is GONE
     * and only the fading mark is seen.
     */
    fun setFileInfoAnim(fileInfo: FileInfo) {
        setFileInfo(fileInfo)
        val overMark = findViewById<ImageView>(R.id.iv_pb_over)
        overMark.visibility = View.VISIBLE
        val fl_iv = findViewById<FrameLayout>(R.id.fl_iv)
        fl_iv.alpha = 0f
        val set = AnimatorSet()
        val fadeAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            interpolator = LinearInterpolator()
            // One value drives both views in opposite directions: at 0.25, fl_iv has alpha and
            // scale 0.25 while iv_pb_over has 0.75, so the two swap over 300 ms.
            addUpdateListener {
                val value = it.animatedValue as Float
                findViewById<FrameLayout>(R.id.fl_iv).apply {
                    alpha = value
                    scaleX = value
                    scaleY = value
                }
                findViewById<ImageView>(R.id.iv_pb_over).apply {
                    alpha = 1 - value
                    scaleX = 1 - value
                    scaleY = 1 - value
                }
            }
        }
        val heightAnim = ObjectAnimator.ofFloat(this, "scaleY", 1.0F, 0.98F, 1.1f).apply {
            // ObjectAnimator has no pivotY, so this sets the view's own pivotY and anchors the
            // scale 168 dp below the top. The pivot stays set afterwards, so later
            // playHeightAnimation calls scale around it too.
            pivotY = DensityUtil.dpToPx(context, 168).toFloat()
            duration = 450
            interpolator = AnticipateInterpolator()
            // Five repeats in REVERSE mode make six 450 ms passes after the 300 ms delay, about
            // 3000 ms in all. The sixth pass runs backwards, so scaleY ends at 1.0, not 1.1.
            repeatCount = 5
            startDelay = 300
            repeatMode = ValueAnimator.REVERSE
        }
        // The set ends when its longer child, the bounce, ends; only then is the mark hidden
        // again.
        set.playTogether(fadeAnim, heightAnim)
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                findViewById<ImageView>(R.id.iv_pb_over).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
        set.start()
    }
}
