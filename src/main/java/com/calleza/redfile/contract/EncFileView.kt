/*
 * Encryption screen callbacks for a timeout and a finished zip's size.
 */
package com.calleza.redfile.contract

interface EncFileView : BaseView {
    fun onTimeout()
    fun onZipComplete(size: Long)
}
