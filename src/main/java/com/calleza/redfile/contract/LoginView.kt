/*
 * Callbacks for closing, reporting a successful login, and showing a text message.
 */
package com.calleza.redfile.contract

interface LoginView : BaseView {
    fun close()
    fun onLoginSuccess()
    fun showMessage(msg: String)
}
