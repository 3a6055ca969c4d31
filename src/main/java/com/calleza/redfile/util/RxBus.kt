/*
 * Process-wide event bus: post pushes any object to current subscribers, and observe narrows the
 * stream to one class.
 */
package com.calleza.redfile.util

import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

/**
 * 跨线程间的事件传递
 */
class RxBus private constructor() {
    /**
     * Serialized so that posts from several threads are delivered one at a time. A publish
     * processor keeps no history, so events posted before subscribing are never seen.
     */
    private val bus: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

    companion object {
        val instance: RxBus
            get() = Holder.instance
    }

    //内部单例
    private object Holder {
        internal val instance = RxBus()
    }

    fun post(obj: Any) {
        bus.onNext(obj)
    }

    fun <T> observe(clz: Class<T>): Flowable<T> {
        return bus.ofType(clz)
    }

    //关闭 RxBus
    fun shutdown() {
        // Completes the stream for all subscribers, and later posts go nowhere.
        bus.onComplete()
    }
}
