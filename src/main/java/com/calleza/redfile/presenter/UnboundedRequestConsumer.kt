/*
 * Requests Long.MAX_VALUE on subscribe, so a Flowable subscribed this way emits without a demand
 * limit.
 */
package com.calleza.redfile.presenter

import io.reactivex.functions.Consumer
import org.reactivestreams.Subscription

/**
 * Subscribe 时请求不限数量的数据
 */
object UnboundedRequestConsumer : Consumer<Subscription> {

    override fun accept(t: Subscription) {
        t.request(Long.MAX_VALUE)
    }
}
