/*
 * The smallest presenter contract: a single detach call and no attach.
 */
package com.calleza.redfile.contract

interface BasePresenter {
    fun detach()
}
