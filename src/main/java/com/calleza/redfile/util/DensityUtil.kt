/*
 * Converts dp values to pixels using the screen density.
 */
package com.calleza.redfile.util

import android.content.Context

object DensityUtil {
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    fun dpToPx(context: Context, dpValue: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel, so 10 dp at density 2.75 gives
        // 28 px.
        return (dpValue * scale + 0.5).toInt()
    }
}
