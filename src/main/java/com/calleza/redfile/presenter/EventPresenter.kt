/*
 * Listens on the app-wide RxBus for CommonEvent posts while a view is attached. When an
 * encrypt-or-decrypt start event arrives, it asks that view to reload its file list. attachView
 * stores the view, opens a fresh CompositeDisposable and subscribes, and detach disposes that
 * composite to end the subscription.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.contract.AddFilesView
import com.calleza.redfile.contract.EventContract
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.CommonEventId
import com.calleza.redfile.util.RxBus
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class EventPresenter : EventContract {

    private var view: AddFilesView? = null
    private var disposables: CompositeDisposable? = null

    private fun subscribeToEvents() {
        var disposable = RxBus.instance
                .observe(CommonEvent::class.java)
                .subscribe(Consumer {
                    // event id 20001 asks the view to refresh its files
                    when (it.eventId) {
                        CommonEventId.EventEncOrDecStart -> view!!.refreshFiles()
                        else -> {}
                    }
                })

        // The subscription is kept in the composite so that detach can end it; otherwise the bus
        // would go on calling the view after it is gone.
        disposables!!.add(disposable)
    }

    fun attachView(view: AddFilesView) {
        this.view = view
        this.disposables = CompositeDisposable()
        this.view!!.context
        subscribeToEvents()
    }

    override fun detach() {
        disposables!!.dispose()
    }
}
