/*
 * Shows a file as a small icon in the file_icon_32 layout, with no animation and no video mark.
 * setFileInfo picks one private setter, and each setter sets the visibility of the icon, the
 * thumbnail and the suffix text, so a reused view shows only its current file.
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

class FileIcon32View : FrameLayout {
    private lateinit var iconView: ImageView
    private lateinit var thumbView: ImageView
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
        View.inflate(context, R.layout.file_icon_32, this)
        iconView = findViewById(R.id.iv_icon)
        thumbView = findViewById(R.id.iv_thumb)
        suffixText = findViewById(R.id.tv_suffix)
        val typeface = Typeface.createFromAsset(context.assets, "Aquatico-Regular.otf")
        suffixText.typeface = typeface
    }

    private fun setImageId(srcId: Int) {
        suffixText.visibility = View.GONE
        thumbView.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(srcId)
    }

    /**
     * Images and videos both arrive here, because setFileInfo tests the name with
     * isImageOrVideoName. Glide shows ic_type_video while loading or on failure, then centre-crops
     * the result into thumbView.
     */
    private fun setImagePath(imagePath: String) {
        suffixText.visibility = View.GONE
        iconView.visibility = View.GONE
        thumbView.visibility = View.VISIBLE
        val builder = GlideApp.with(this).asBitmap().load(imagePath).placeholder(R.drawable.ic_type_video)
            .error(R.drawable.ic_type_video)
        builder.centerCrop().into(thumbView)
    }

    /**
     * A null or empty suffix leaves the default icon with no label; otherwise the suffix text is
     * drawn over it.
     */
    private fun setSuffix(suffix: String?) {
        thumbView.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        suffixText.visibility = View.VISIBLE
        iconView.setImageResource(R.drawable.ic_type_default)
        if (TextUtils.isEmpty(suffix)) {
            suffixText.visibility = View.GONE
        } else {
            suffixText.text = suffix
        }
    }

    /**
     * The order matters: directory first, then encryptType 1 or 2, then the file-name test, so an
     * encrypted photo gets the lock drawable instead of a thumbnail.
     */
    fun setFileInfo(fileInfo: FileInfo) {
        when {
            fileInfo!!.isDirectory -> setImageId(R.drawable.ic_add_folder_sm)
            fileInfo!!.encryptType == 1 -> setImageId(R.drawable.ic_type_private_xs)
            fileInfo!!.encryptType == 2 -> setImageId(R.drawable.ic_type_pwd_lock_xs)
            FileUtils.isImageOrVideoName(fileInfo.name) -> setImagePath(fileInfo.path)
            else -> setSuffix(fileInfo.suffix)
        }
    }
}
