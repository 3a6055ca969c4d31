/*
 * Declares one callback, with no arguments, that is fired when a checked state changes.
 */
package com.calleza.redfile.listener

interface OnFileCheckedListener {
    fun OnCheckedChange()
}
