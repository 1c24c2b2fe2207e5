/*
 * Shows meter reading entries in a RecyclerView, sorted once at construction by ReadingComparator
 * and then bound row by row in that order. Each bind works out the icon, colors, text size and
 * which action icons show from the entry's label and flags together with the shared contract,
 * which picks the icon set and decides whether editing is offered. Edit and delete taps are passed
 * to the ReadingActionListener along with the bound entry.
 */
package app.adapters

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.consumption.ReadingEntry
import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract

@SuppressLint("ResourceType")
class ReadingAdapter(
        items: MutableList<ReadingEntry>?,
        private val listener: ReadingActionListener,
        private val contract: Contract
) : RecyclerView.Adapter<ReadingAdapter.ReadingViewHolder>() {

    /**
     * When the caller passes a list, this field holds that same list, so the sort in init reorders
     * the caller's list in place; a null argument is replaced by a new empty list.
     */
    private var items : MutableList<ReadingEntry>? = items

    /**
     * Receives the entry of the row whose edit or delete icon was tapped; onBindViewHolder sets up
     * these clicks only for entries labelled "Z".
     */
    interface ReadingActionListener {
        fun onDelete(item: ReadingEntry)
        fun onEdit(item: ReadingEntry)
    }

    init {
        if (items == null) this.items = ArrayList()

        this.items!!.sortWith(ReadingComparator)
    }

    class ReadingViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {
        val dateText : TextView = itemView.findViewById(R.id.txtDate)
        val stateText : TextView = itemView.findViewById(R.id.txtState)
        val stateNtText : TextView = itemView.findViewById(R.id.txtStateNT)
        val deleteIcon : ImageView = itemView.findViewById(R.id.ivDelete)
        val editIcon : ImageView = itemView.findViewById(R.id.ivEdit)
        val iconView : ImageView = itemView.findViewById(R.id.ivIcon)
        val dailySensorText : TextView = itemView.findViewById(R.id.txtDailySensor)
        val vtText : TextView = itemView.findViewById(R.id.txtVT)
        val container : View = itemView.findViewById(R.id.container)
        val containerNt : View = itemView.findViewById(R.id.containerNT)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadingAdapter.ReadingViewHolder {
        val itemLayoutView = LayoutInflater.from(parent.context).inflate(R.layout.item_reading, null)
        return ReadingViewHolder(itemLayoutView)
    }

    /**
     * Holders are recycled, so each visibility, text, color and size this method touches is set
     * again on every call. The icon is built in layers: the label picks a base icon, then the
     * corrected, pending and estimated flags each overwrite it in that order. An entry that is
     * corrected and pending therefore shows ic_inactivation, and an estimated entry shows the
     * distribution icon whatever else is set.
     */
    override fun onBindViewHolder(holder: ReadingViewHolder, position: Int) {
        val item  = items!![position]
        // True when the contract is not local; only then do "Z" entries get a visible edit icon
        // with a click listener.
        val focd = !contract.isLocal

        holder.dateText.text = ValueFormatter.formatShortDate(item.timestamp)

        if(focd) {
            holder.stateText.text = ValueFormatter.formatAmount(item.value,true) + " "
            holder.editIcon.visibility = View.VISIBLE
            holder.deleteIcon.visibility = View.VISIBLE
        }else {
            holder.stateText.text = ValueFormatter.formatAmount(item.value,true) + " "
            holder.editIcon.visibility = View.INVISIBLE
            holder.deleteIcon.visibility = View.VISIBLE
        }

        // Index 0 is used for label "Z", 1 for "S", 2 for any other label and 3 for corrected
        // entries. When contract.isEl() is true, the parallel array, in the same order, is used
        // instead.
        var icons = intArrayOf(R.drawable.ic_hand, R.drawable.ic_sensor, R.drawable.ic_user, R.drawable.calcblue)
        val IconsEl = intArrayOf(R.drawable.ic_hand_el, R.drawable.ic_sensor_el, R.drawable.ic_user_el, R.drawable.calcpink)

        if (contract.isEl()) icons = IconsEl

        // Hidden first so that a recycled holder that last showed an "S" entry does not keep its
        // note visible.
        holder.dailySensorText.visibility = View.GONE
        if(item.label == "Z") {
            holder.iconView.setImageResource(icons[0])
            holder.editIcon.setOnClickListener(if (focd) View.OnClickListener { listener.onEdit(item) } else null)
            holder.deleteIcon.setOnClickListener { listener.onDelete(item) }
            holder.editIcon.visibility = if(focd) View.VISIBLE else View.INVISIBLE
            holder.deleteIcon.visibility = View.VISIBLE
        }else {
            // The match is case-sensitive, so a lowercase "s" gets the other-label icon and shows
            // no note.
            holder.iconView.setImageResource(if (item.label.equals("S", false)) icons[1] else icons[2])
            if(item.label.equals("S", false)){
                holder.dailySensorText.visibility = View.VISIBLE
                holder.dailySensorText.text = item.note
            }
            // For labels other than "Z", neither action icon is shown.
            holder.editIcon.visibility = View.INVISIBLE
            holder.deleteIcon.visibility = View.INVISIBLE
        }

        if (item.isCorrected) {
            holder.iconView.setImageResource(icons[3])
        }

        if (item.isPending) {
            holder.iconView.setImageResource(R.drawable.ic_inactivation)
        }

        val context = holder.iconView.context
        if (item.isEstimated) {
            if (contract.isEl()) {
                holder.stateText.setTextColor(context.resources.getColor(R.color.violet))
                holder.stateNtText.setTextColor(context.resources.getColor(R.color.violet))
                holder.dateText.setTextColor(context.resources.getColor(R.color.violet))
                holder.iconView.setImageResource(R.drawable.ic_distrib_el)
            } else {
                holder.stateText.setTextColor(context.resources.getColor(R.color.blue))
                holder.dateText.setTextColor(context.resources.getColor(R.color.blue))
                holder.iconView.setImageResource(R.drawable.ic_distrib)
            }
            // Estimated readings get 18dp value text. The else branch puts back the 15dp size and
            // default colors on recycled holders.
            holder.stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18f)
        } else {
            holder.stateText.setTextColor(context.resources.getColor(R.color.colorAccent))
            holder.stateNtText.setTextColor(context.resources.getColor(R.color.colorAccent))
            holder.dateText.setTextColor(context.resources.getColor(R.color.colorPrimary))
            holder.stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15f)
        }

        // A positive consumption turns the row into two values: stateText shows initialValue
        // instead of value, and the second row shows consumption. A consumption of zero or less
        // hides that row.
        if(item.consumption > 0){
            holder.vtText.visibility=View.VISIBLE
            holder.containerNt.visibility=View.VISIBLE

            if(focd) {
                holder.stateText.text = ValueFormatter.formatAmount(item.initialValue, true) + " "
                holder.stateNtText.text = ValueFormatter.formatAmount(item.consumption, true) + " "
            }else {
                holder.stateText.text = ValueFormatter.formatAmount(item.initialValue, true) + " "
                holder.stateNtText.text=ValueFormatter.formatAmount(item.consumption, true) + " "
            }
        }else {
            holder.vtText.visibility=View.GONE
            holder.containerNt.visibility=View.GONE
        }
    }

    override fun getItemCount(): Int {
        return if(items == null) 0 else items!!.size
    }

    /**
     * Orders readings newest first. On the same day, entries with different labels are ordered by
     * label: an entry labelled "D" goes before the other one; two labels other than "D" go newest first.
     */
    object ReadingComparator: Comparator<ReadingEntry> {
        /**
         * Returns -1 when first should be listed first. Example: on the same day, a "Z" at 10:00
         * and a "D" at 08:00 put "D" first even though it is older. A "Z" at 10:00 and an "S" at
         * 08:00 fall through to the timestamp rule, so "Z" comes first. Entries on different days
         * always go newest first.
         */
        override fun compare(first: ReadingEntry, second: ReadingEntry): Int {

            if (DateUtils2.isSameDay(first.timestamp, second.timestamp)) {
                if (first.label == second.label)
                    return if (second.timestamp < first.timestamp) -1
                    else if (second.timestamp == first.timestamp) 0
                    else 1
                else if ("D" == second.label || "D" == first.label) {
                    return if ("D" == second.label) 1 else -1
                }
            }

            return if (second.timestamp < first.timestamp) -1
                else if (second.timestamp == first.timestamp) 0
                else 1
        }
    }
}
