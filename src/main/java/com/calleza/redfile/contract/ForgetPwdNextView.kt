/*
 * A password recovery screen told of success or given an error message.
 */
package com.calleza.redfile.contract

interface ForgetPwdNextView : BaseView {
    fun onRetrieveSuccess()
    fun showError(msg: String)
}
