/*
 * Another single-member contract: detach is all that an implementer provides.
 */
package com.calleza.redfile.contract

interface FileContract {
    fun detach()
}
