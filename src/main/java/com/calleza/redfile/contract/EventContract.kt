/*
 * A contract with one member, detach; nothing else is required.
 */
package com.calleza.redfile.contract

interface EventContract {
    fun detach()
}
