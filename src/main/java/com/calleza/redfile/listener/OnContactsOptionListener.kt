/*
 * Callbacks for deleting one contact, clearing all contacts, and hiding a popup.
 */
package com.calleza.redfile.listener

import com.calleza.redfile.bean.ContactsPerson

interface OnContactsOptionListener {
    fun onContactsDel(contactsPerson: ContactsPerson)
    fun onContactsClear()
    fun onHidePopup()
}
