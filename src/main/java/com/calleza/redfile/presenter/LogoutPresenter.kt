/*
 * Marks the account as logged out by clearing the "acctStatus" preference and asking the attached
 * view to refresh; attachView must run before logout, because view is lateinit.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.contract.LogoutContract
import com.calleza.redfile.contract.LogoutView
import com.calleza.redfile.util.PreferenceDelegate
import io.reactivex.disposables.CompositeDisposable

class LogoutPresenter : LogoutContract {

    private lateinit var view: LogoutView
    private lateinit var disposables: CompositeDisposable

    private var acctStatus by PreferenceDelegate("acctStatus", false)

    override fun attachView(view: LogoutView) {
        this.view = view
        disposables = CompositeDisposable()
        view.context
    }

    override fun detachView() {
        disposables.dispose()
    }

    override fun logout() {
        // The stored "acctLogged" user name is left in place.
        acctStatus = false
        view.updateAccountView()
    }

}
