/*
 * Scales a progress value by 100 and truncates it to an Int, so 0.257 becomes 25.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.EncDecProgressBean
import io.reactivex.functions.Function

/**
 * 转换读取到的进度值为百分比
 */
internal object EncryptProgressMapper : Function<EncDecProgressBean, Int> {
    override fun apply(t: EncDecProgressBean): Int {
        return (t.progress * 100).toInt()
    }
}
