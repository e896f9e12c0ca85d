/*
 * Shows each contact's display name in a one-line list row and reports each tap back to the
 * choosing activity by row position. The adapter keeps the list reference it is given; updateData
 * swaps in a new list and redraws every row.
 */
package com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Activties.Activity_ContactsChoice
import com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Models.Contacts

class Adapter_Contacts(private val activity: Activity_ContactsChoice, private var contacts: ArrayList<Contacts>) :
    RecyclerView.Adapter<Adapter_Contacts.ContactHolder>() {

    inner class ContactHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * text1 is the text view inside simple_list_item_1, the layout that onCreateViewHolder
         * inflates; a layout without that id would make the !! throw.
         */
        val name: TextView = itemView.findViewById<TextView>(android.R.id.text1)!!

        init {
            // The position is read when the tap happens, not when the row is bound, so it follows
            // later moves; it can be NO_POSITION (-1) while the holder is unbound.
            itemView.setOnClickListener { activity.onItemClicked(adapterPosition) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        return ContactHolder(view)
    }

    override fun onBindViewHolder(holder: ContactHolder, position: Int) {
        holder.name.text = contacts[position].mName
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    fun updateData(list: ArrayList<Contacts>) {
        // The given list is held as it is, not copied, so later changes to it show at the next
        // redraw.
        contacts = list
        notifyDataSetChanged()
    }
}
