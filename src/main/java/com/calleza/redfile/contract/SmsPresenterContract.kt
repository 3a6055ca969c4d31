/*
 * Declares only detachView, and no matching attach method.
 */
package com.calleza.redfile.contract

interface SmsPresenterContract {
    fun detachView()
}
