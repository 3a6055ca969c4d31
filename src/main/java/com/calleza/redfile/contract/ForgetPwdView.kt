/*
 * Callbacks for closing, reporting a verified user name, showing an error, and a failed send.
 */
package com.calleza.redfile.contract

interface ForgetPwdView : BaseView {
    fun close()
    fun onVerifySuccess(userName: String)
    fun showError(msg: String?)
    fun onSendFailed()
}
