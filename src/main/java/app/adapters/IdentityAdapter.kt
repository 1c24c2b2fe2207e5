/*
 * Lists the view model's identities that are standard and not type one, showing each name, a
 * phrase with its point count, alternating row colours and a mark on the selected one.
 * getItemCount and onBindViewHolder filter viewModel.identities afresh on each call. Positions
 * therefore match only while that list and its flags stay unchanged between the two calls. A click
 * hands the row's identity to the listener.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.R.id as ViewIds
import app.viewmodel.AppViewModel
import cz.mitabex.innosvet.R
import app.consumption.AccountGroup as Identity

class IdentityAdapter(private val viewModel: AppViewModel, val listener: OnIdentitySelectedListener ) : RecyclerView.Adapter<IdentityAdapter.IdentityViewHolder>() {


    interface OnIdentitySelectedListener {
        fun onIdentitySelected(identityGroup: Identity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IdentityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_identity, parent, false)
        return IdentityViewHolder(view)
    }

    override fun onBindViewHolder(holder: IdentityViewHolder, position: Int) {
        // identities is asserted non-null, and this filter must match the one in getItemCount so
        // that position indexes a valid entry.
        val standards = viewModel.identities!!.filter { it.isStandard && !it.isTypeOne }
        val identity = standards[position]
        holder.name.text=identity.identityName
        val cnt = identity.podCount
        val res = holder.description.resources
        // The count picks the phrase: 1 uses one_point, 2 to 4 use two_points, and anything else,
        // including 0 and 5 or more, uses more_points. For example, 3 gives two_points and 7 gives
        // more_points.
        when {
            cnt == 1 -> holder.description.text= res.getString(R.string.page_dashboard_identities_one_point, cnt)
            cnt > 1 && cnt <= 4 -> holder.description.text=res.getString(R.string.page_dashboard_identities_two_points, cnt)
            else -> holder.description.text= res.getString(R.string.page_dashboard_identities_more_points, cnt)
        }
        // Even positions get colorBox and odd ones listItemBg2.
        holder.itemView.setBackgroundColor(holder.itemView.resources.getColor(if (position % 2 == 0) R.color.colorBox else R.color.listItemBg2))
        // selectedIdentity.value is asserted non-null, so binding throws when nothing is selected.
        // The mark shows only when the identity ids match.
        holder.selected.visibility = if (viewModel.selectedIdentity.value!!.identityId != identity.identityId) View.GONE else View.VISIBLE
        // The identity is read back from the tag at click time, so the listener gets the identity
        // the row was last bound to.
        holder.itemView.tag = identity
        holder.itemView.setOnClickListener {
            listener.onIdentitySelected(holder.itemView.tag as Identity)
        }
    }


    override fun getItemCount(): Int {
        // This must stay the same filter as in onBindViewHolder, or binding can index past the
        // filtered list.
        return viewModel.identities!!.filter { it.isStandard && !it.isTypeOne }.size
    }

    class IdentityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = itemView.findViewById<TextView>(ViewIds.txtIdentityName)
        val description = itemView.findViewById<TextView>(ViewIds.txtDesc)
        val selected = itemView.findViewById<ImageView>(ViewIds.imgSelected)

    }
}
