/*
 * Declares only detachView, and no matching attach method.
 */
package com.calleza.redfile.contract

interface RegisterPresenterContract {
    fun detachView()
}
