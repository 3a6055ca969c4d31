/*
 * Callbacks for a completed registration and for an error message.
 */
package com.calleza.redfile.contract

interface RegisterNextView : BaseView {
    fun onRegisterSuccess()
    fun showError(msg: String)
}
