/*
 * Declares a single detach operation and nothing else.
 */
package com.calleza.redfile.contract

interface RetrievePasswordContract {
    fun detach()
}
