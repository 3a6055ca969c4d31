package com.calleza.redfile.presenter

import com.calleza.redfile.bean.EncDecProgressBean
import io.reactivex.functions.Function

/**
 * Maps a 0..1 progress fraction to a truncated percent, for example 0.999 gives 99.
 */
object ProgressPercentMapper : Function<EncDecProgressBean, Int> {

    override fun apply(t: EncDecProgressBean): Int {
        return (t.progress * 100).toInt()
    }
}
