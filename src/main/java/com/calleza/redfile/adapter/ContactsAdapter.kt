/*
 * Feeds a popup list of ContactsPerson rows. contacts is the full list that filtering searches,
 * and displayedPersons is what is shown. publishResults copies the matches into displayedPersons,
 * appends an empty placeholder person and resizes the popup through OnPopHeightChangeListener.
 * getView then draws the last position as a clear-all row and every other position as a contact
 * with a delete button. OnContactsOptionListener hears about deletes, clears and when to hide the
 * popup. popHeight starts at 0, so until setPopHeight is called the height check never picks
 * WRAP_CONTENT.
 */
package com.calleza.redfile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.calleza.redfile.R
import com.calleza.redfile.bean.ContactsPerson
import com.calleza.redfile.listener.OnContactsOptionListener
import com.calleza.redfile.listener.OnPopHeightChangeListener
import com.calleza.redfile.util.DensityUtil

class ContactsAdapter() : BaseAdapter(), Filterable {

    private lateinit var context : Context

    private lateinit var optionListener : OnContactsOptionListener

    private lateinit var popHeightListener : OnPopHeightChangeListener

    private lateinit var contacts : ArrayList<ContactsPerson>

    /**
     * Starts as a plain copy of contacts with no placeholder. After each filter pass it holds the
     * matches plus one trailing empty person.
     */
    private var displayedPersons: ArrayList<ContactsPerson>? = null

    private var filter : ContactsFilter? = null

    /**
     * A pixel limit, compared against the row count times 40 dp.
     */
    private var popHeight = 0

    constructor(context : Context,
                contactsPersons : ArrayList<ContactsPerson>,
                onOptionListener : OnContactsOptionListener,
                onPopHeightChangeListener : OnPopHeightChangeListener) : this() {
        this.context = context
        this.contacts = contactsPersons
        this.optionListener = onOptionListener
        this.popHeightListener = onPopHeightChangeListener
        displayedPersons = ArrayList()
        displayedPersons!!.addAll(contacts)
    }

    override fun getCount(): Int {
        return displayedPersons!!.size
    }

    override fun getFilter(): Filter {
        if (this.filter == null) {
            this.filter = ContactsFilter()
        }
        return this.filter!!
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        var holder: ViewHolder?
        var contentView: View? = view
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.item_contacts_person_layout, viewGroup, false)
            holder = ViewHolder(contentView)
            contentView.tag = holder
        } else {
            holder = contentView.tag as ViewHolder
        }
        // The last position is always drawn as the clear-all row, so count has to include the
        // placeholder that publishResults appends.
        if (i == (count - 1)) {
            holder.getContentView().visibility = View.GONE
            holder.getClearView().visibility = View.VISIBLE
            holder.getClearView().setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //移除所有
                    contacts.clear()
                    // Both lists are emptied in place and no notify is issued here; refreshing the
                    // view is left to onContactsClear.
                    displayedPersons!!.clear()
                    optionListener.onContactsClear()
                }
            })
        } else {
            // Views are reused across positions, so visibility and the click listener are reset on
            // every bind.
            holder.getContentView().visibility = View.VISIBLE
            holder.getClearView().visibility = View.GONE
            val person = getItem(i)
            holder.getNameView().setText(person.name)
            holder.getPhoneView().setText(person.phone)
            holder.getDeleteButton().setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //从列表中删除
                    contacts.remove(person)
                    // Removing the person by object from both lists keeps them in step, so the
                    // person does not come back on the next filter pass.
                    displayedPersons!!.remove(person)
                    //自适应PopHeight
                    if ((displayedPersons!!.size * DensityUtil.dpToPx(context, 40)) < getPopHeight()) {
                        // Example: two contacts plus the clear row give 3 rows of 40 dp. If that
                        // is under popHeight, the popup wraps its content; otherwise it stays at
                        // popHeight.
                        popHeightListener.setPopHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    } else {
                        popHeightListener.setPopHeight(getPopHeight())
                    }
                    notifyDataSetChanged()
                    optionListener.onContactsDel(person)
                    // A size of 1 means only the placeholder row is left.
                    if (displayedPersons!!.size == 1) {
                        //关闭弹窗
                        optionListener.onHidePopup()
                    }
                }
            })
        }
        return contentView!!
    }

    fun setPopHeight(popHeight: Int) {
        this.popHeight = popHeight
    }

    fun getPopHeight() : Int {
        return this.popHeight
    }

    override fun getItem(i: Int): ContactsPerson {
        return displayedPersons!!.get(i)
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    inner class ViewHolder {

        private lateinit var nameView: TextView

        private lateinit var phoneView: TextView

        private lateinit var deleteButton: ImageView

        private lateinit var contentView: View

        private lateinit var clearView: View

        constructor(v: View) {
            nameView = v.findViewById(R.id.tv_name)
            phoneView = v.findViewById(R.id.tv_phone)
            deleteButton = v.findViewById(R.id.iv_del)
            contentView = v.findViewById(R.id.rl_content)
            contentView = v.findViewById(R.id.rl_content)
            clearView = v.findViewById(R.id.ll_clear)
        }

        fun getClearView() = clearView

        fun getContentView() = contentView

        fun getDeleteButton() = deleteButton

        fun getNameView() = nameView

        fun getPhoneView() = phoneView


    }

    fun matches(person: ContactsPerson, keyword: String): Boolean {
        // A case-insensitive substring test on either the name or the phone. For example, keyword
        // "AN" matches the name "Joan".
        val mask = keyword.toLowerCase()
        if (!person.name.toLowerCase().contains(mask) && !person.phone.toLowerCase().contains(mask)) {
            return false
        }
        return true
    }

    /**
     * Clear the currently displayed list, but do not change the "search" list.
     */
    fun clearDisplayed() {
        displayedPersons!!.clear()
        notifyDataSetChanged()
    }

    private inner class ContactsFilter : Filter() {

        /**
         * Runs on a worker thread, as Filter does. A null or empty constraint returns the contacts
         * list itself as the result, without copying it.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val contactsPersons = contacts
            val results = FilterResults()
            if (constraint != null && constraint.length > 0) {
                val mask = constraint.toString()
                val matched = ArrayList<ContactsPerson>()
                for (person in contactsPersons) {
                    if (matches(person, mask)) {
                        matched.add(person)
                    }
                }
                results.count = matched.size
                results.values = matched
            } else {
                results.values = contactsPersons
                results.count = contactsPersons.size
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Runs on the main thread, and the shown list is rebuilt from scratch on every pass.
            clearDisplayed()
            if (results != null && results.count > 0) {
                val results = results.values as ArrayList<ContactsPerson>
                displayedPersons!!.addAll(results)
                // This empty person is the extra last row that getView turns into the clear-all
                // button. It is counted in the height check below.
                displayedPersons!!.add(ContactsPerson(0, "", "", null))
                //自适应PopHeight
                if ((displayedPersons!!.size * DensityUtil.dpToPx(context, 40)) < getPopHeight()) {
                    popHeightListener.setPopHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                } else {
                    popHeightListener.setPopHeight(getPopHeight())
                }
                notifyDataSetChanged()
            } else {
                // When nothing matches, the shown list is left fully empty, with no placeholder
                // row.
                notifyDataSetInvalidated()
            }
        }
    }

}
