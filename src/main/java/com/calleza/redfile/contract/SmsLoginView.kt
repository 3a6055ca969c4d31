/*
 * Callbacks to close, report login success, show a message, and reset a countdown.
 */
package com.calleza.redfile.contract

interface SmsLoginView : BaseView {
    fun close()
    fun onLoginSuccess()
    fun showMessage(msg: String)
    fun resetCountdown()
}
