/*
 * Shows a fixed list of help items by title and forwards row clicks to the listener.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import app.consumption.HelpItem

/**
 * items is read-only and no method replaces it, so the count and the rows stay as passed in.
 */
class HelpAdapter(private val items : List<HelpItem>, val clickListener: ItemListAdapter.Listener<HelpItem>) : RecyclerView.Adapter<HelpAdapter.HelpViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_help, parent, false)
        return HelpViewHolder(view)
    }

    /**
     * The title view shows the item title. A click passes the title TextView, not the whole row, to the listener.
     */
    override fun onBindViewHolder(holder: HelpViewHolder, position: Int) {
        val item = items[position]
        holder.title.setText(item.title)
        holder.itemView.setOnClickListener {
            clickListener.onItemClick(item, holder.title)
        }
    }

    override fun getItemCount() = items.size


    class HelpViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The title view is looked up once per holder and reused on every bind and click.
         */
        val title = itemView.findViewById<TextView>(ViewIds.txtTitle)
    }

}
