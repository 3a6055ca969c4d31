/*
 * Callbacks to close, report a verified user name, show an error, and re-enable sending.
 */
package com.calleza.redfile.contract

interface RegisterView : BaseView {
    fun close()
    fun onVerifySuccess(userName: String)
    fun showError(msg: String)
    fun enableSendButton()
}
