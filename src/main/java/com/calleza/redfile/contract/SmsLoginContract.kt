/*
 * Attaches an SmsLoginView, requests an SMS code for a user, and logs in with that code.
 */
package com.calleza.redfile.contract

interface SmsLoginContract {
    fun attachView(view: SmsLoginView)
    fun detachView()
    fun loginWithSms(userName: String, smsCode: String)
    fun requestSmsCode(userName: String)
}
