/*
 * Callbacks for showing a success message or an error message, and for closing.
 */
package com.calleza.redfile.contract

interface PwdModifyView : BaseView {
    fun showSuccess(msg: String)
    fun close()
    fun showError(msg: String)
}
