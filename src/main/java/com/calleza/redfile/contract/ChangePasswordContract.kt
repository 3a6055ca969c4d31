/*
 * Password-change presenter, bound to a PwdModifyView through attachView and detachView.
 */
package com.calleza.redfile.contract

interface ChangePasswordContract {
    fun attachView(view: PwdModifyView)
    fun detachView()
    fun changePassword(userName: String, oldPwd: String, newPwd: String)
}
