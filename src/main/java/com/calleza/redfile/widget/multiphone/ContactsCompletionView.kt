package com.calleza.redfile.widget.multiphone

import android.content.Context
import android.util.AttributeSet
import com.calleza.redfile.bean.ContactsPerson

/**
 * Recipient input of the advanced encryption: each token is a person; a number typed by hand
 * becomes a person with no name, and a picked contact shows its name.
 */
class ContactsCompletionView(context: Context, attrs: AttributeSet?) :
    TokenCompleteTextView<ContactsPerson>(context, attrs) {

    override fun defaultObject(completionText: String): ContactsPerson? {
        // The same form as a number taken from the contacts: no "+86" prefix and no spaces.
        val phone = completionText.replace("+86", "").replace(" ", "")
        // Text that was only "+86" and spaces makes no token, so the separator typed after it is
        // simply dropped.
        if (phone.isEmpty()) return null
        // The empty name makes getTokenText show the number on the chip.
        return ContactsPerson(0, "", phone, System.currentTimeMillis())
    }

    override fun getTokenText(token: ContactsPerson): CharSequence {
        return if (token.name.isEmpty()) token.phone else token.name
    }
}
