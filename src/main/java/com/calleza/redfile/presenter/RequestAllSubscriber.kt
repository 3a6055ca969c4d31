/*
 * Requests Long.MAX_VALUE items as soon as a subscription starts, which Reactive Streams treats as
 * unbounded demand.
 */
package com.calleza.redfile.presenter

import io.reactivex.functions.Consumer
import org.reactivestreams.Subscription

/**
 * 订阅时请求全部数据
 */
internal object RequestAllSubscriber : Consumer<Subscription> {
    override fun accept(t: Subscription) {
        t.request(Long.MAX_VALUE)
    }
}
