/*
 * On subscribe, requests Long.MAX_VALUE items, which Reactive Streams treats as unbounded demand.
 */
package com.calleza.redfile.presenter

import io.reactivex.functions.Consumer
import org.reactivestreams.Subscription

/**
 * 订阅时请求全部数据
 */
internal object EncryptRequestAllSubscriber : Consumer<Subscription> {
    override fun accept(t: Subscription) {
        t.request(Long.MAX_VALUE)
    }
}
