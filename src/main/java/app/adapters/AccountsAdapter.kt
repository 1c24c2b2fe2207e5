/*
 * Shows a list of AccountGroup entries (imported as Identity) under a single header row.
 * HeaderAdapter supplies the layout rules: it reserves position 0 for the header and shifts item
 * positions down by one before calling bindItem. Item rows show a name, birth date and short
 * address, and forward clicks to listener.onItemClick. The header's add button forwards to
 * listener.onAddClick.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import app.consumption.AccountGroup as Identity

/**
 * Simple adapter for [Identity] listing.
 *
 * @param items items
 * @param listener interaction listener
 */
class AccountsAdapter(items: List<Identity>, listener: ItemListAdapter.Listener<Identity>): HeaderAdapter<Identity, AccountsAdapter.ItemViewHolder, AccountsAdapter.HeaderViewHolder>(items, listener) {

    /**
     * HeaderAdapter has already subtracted one for the header, so position indexes getItems()
     * directly. For example, adapter position 1 reads item 0.
     */
    override fun bindItem(holder: ItemViewHolder, position: Int) {
        val item = getItems()[position]

        holder.nameView.text = item.identityName
        holder.birthDateView.text = item.birthdate
        holder.descView.text = item.shortAddress
        // The click handler reads the item back from the tag when the click happens. A recycled
        // holder therefore reports the item it was last bound to.
        holder.itemView.tag = item
        holder.itemView.setOnClickListener { listener.onItemClick(holder.itemView.tag as Identity, it) }
    }

    override fun bindHeader(holder: HeaderViewHolder, position: Int) {
        // The header holds no item, so only the add action is wired to the listener here.
        holder.addButton.setClickAction { listener.onAddClick(it) }
    }

    override fun createItem(parent: ViewGroup, viewType: Int) =
            ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_account, parent, false))

    override fun createHeader(parent: ViewGroup, viewType: Int) =
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.header_accounts, parent, false))

    /** Item holder */
    class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val nameView: TextView = itemView.findViewById(ViewIds.txtIdentityName)
        val descView: TextView = itemView.findViewById(ViewIds.txtDesc)
        val birthDateView: TextView = itemView.findViewById(ViewIds.txtBirthDate)
    }

    /** Header holder */
    class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val addButton: TextView = itemView.findViewById<Button>(ViewIds.btnAdd)
    }

}
