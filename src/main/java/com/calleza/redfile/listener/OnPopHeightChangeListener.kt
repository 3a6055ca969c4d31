/*
 * Declares one callback that passes a popup height as an int.
 */
package com.calleza.redfile.listener

interface OnPopHeightChangeListener {
    fun setPopHeight(height: Int)
}
