/*
 * Attaches a LogoutView, detaches it, and performs the logout.
 */
package com.calleza.redfile.contract

interface LogoutContract {
    fun attachView(view: LogoutView)
    fun detachView()
    fun logout()
}
