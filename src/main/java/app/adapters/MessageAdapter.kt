/*
 * Shows messages as rows of title and validity date, colouring the title by read state and
 * forwarding row taps to the listener. The list can be emptied through clear.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemListAdapter.Listener
import app.helpers.ValueFormatter
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Message

class MessageAdapter(private var messages: List<Message>, val listener: Listener<Message>) :
        RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    /**
     * Swaps in a new empty list instead of changing the old one, then asks for a full rebind so
     * every row disappears.
     */
    fun clear() {
        messages = ArrayList()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        holder.title.text = message.title
        // validFrom must be non-null or binding throws. The formatted date fills the string
        // resource's placeholder.
        holder.date.text = holder.date.resources.getString(R.string.page_messages_date,
                ValueFormatter.formatDateString(message.validFrom!!))
        if (message.isReaded) {
            holder.title.setTextColor(holder.title.resources.getColor(R.color.colorPrimary))
        } else {
            holder.title.setTextColor(holder.title.resources.getColor(R.color.colorAccent))
        }
        // The title view is handed to the listener, not the tapped row.
        holder.itemView.setOnClickListener { listener.onItemClick(message, holder.title) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(ViewIds.txtTitle)
        val date: TextView = itemView.findViewById(ViewIds.txtDate)
    }
}
