/*
 * Attaches a LoginView, detaches it, and logs in with a user name and password.
 */
package com.calleza.redfile.contract

interface PasswordLoginContract {
    fun attachView(view: LoginView)
    fun detachView()
    fun login(userName: String, userPwd: String)
}
