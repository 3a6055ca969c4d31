package com.calleza.redfile.presenter

import com.calleza.redfile.bean.EncDecProgressBean
import io.reactivex.functions.Function

/**
 * 转换读取到的进度值为百分比
 * Maps a 0..1 progress fraction to a truncated percent, for example 0.999 gives 99.
 */
object ProgressPercentMapper : Function<EncDecProgressBean, Int> {
    /**
     * Turns progress into a whole percent, so 0.456 gives 45, letting distinct drop repeated
     * percentages.
     */
    override fun apply(t: EncDecProgressBean): Int {
        return (t.progress * 100).toInt()
    }
}
