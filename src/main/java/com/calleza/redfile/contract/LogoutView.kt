/*
 * Adds to BaseView one callback that refreshes the account display.
 */
package com.calleza.redfile.contract

interface LogoutView : BaseView {
    fun updateAccountView()
}
