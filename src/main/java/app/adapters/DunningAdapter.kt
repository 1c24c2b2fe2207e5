/*
 * Lists dunning records with their amount, title and date, and marks through colour, arrow and
 * icon whether a record can be opened. replaceDunnings swaps in a new list sorted by AUSDT, newest
 * first, while the constructor list is shown in its given order. Clicks reach the listener only
 * for records flagged by ZZXDUNL or with ZZARCHF equal to "1".
 */
package app.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.DunningDataResponse

class DunningAdapter(private var dunnings: List<DunningDataResponse.DunningData>, val clickListener: ItemListAdapter.Listener<DunningDataResponse.DunningData>) : RecyclerView.Adapter<DunningAdapter.DunningViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DunningViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dun, parent, false)
        return DunningViewHolder(view)
    }

    override fun onBindViewHolder(holder: DunningViewHolder, position: Int) {
        val dunning = dunnings[position]
        // ZZDUNU2 is asserted non-null, so a null amount throws while binding.
        holder.value.text = dunning.ZZDUNU2!!.formatAmountCzk()
        // TextUtils.isEmpty is true for both null and "", so ZZDUNPU is shown whenever ZZDUNHU is
        // null or empty.
        holder.title.text = if (!TextUtils.isEmpty(dunning.ZZDUNHU)) dunning.ZZDUNHU else dunning.ZZDUNPU
        holder.date.text = holder.date.resources.getString(R.string.page_dun_date, dunning.AUSDT.formatDateOrEmpty())

        // Both branches set the colour and the arrow visibility, so a recycled holder never keeps
        // the previous row's look.
        if (dunning.ZZXDUNL) {
            holder.value.setTextColor(holder.value.resources.getColor(R.color.orange))
            holder.arrow.visibility = View.VISIBLE
        } else {
            holder.value.setTextColor(holder.value.resources.getColor(R.color.colorGreen))
            holder.arrow.visibility = View.GONE
        }


        if ("1" == dunning.ZZARCHF) {
            holder.icon.setImageResource(R.drawable.ic_pdf)
        } else {
            holder.icon.setImageResource(R.drawable.ic_mitabex_picto_indi_podminky)
        }

        // Uses the arrow's condition plus the archive flag. For example, ZZXDUNL false with
        // ZZARCHF "1" gives a clickable row with a PDF icon but no arrow.
        if (dunning.ZZXDUNL || "1" == dunning.ZZARCHF) {
            holder.itemView.setOnClickListener {
                clickListener.onItemClick(dunning, it)
            }
        } else {
            // Replacing the listener stops a recycled holder from still firing the click it had
            // for the row it showed before.
            holder.itemView.setOnClickListener(NoopClickListener)
        }
    }

    override fun getItemCount() = dunnings.size


    class DunningViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val value = itemView.findViewById<TextView>(ViewIds.txtValue)
        val date = itemView.findViewById<TextView>(ViewIds.txtDate)
        val title = itemView.findViewById<TextView>(ViewIds.txtTitle)
        val icon = itemView.findViewById<ImageView>(ViewIds.ivIcon)
        val arrow = itemView.findViewById<ImageView>(ViewIds.imgArrow)
    }

    fun replaceDunnings(items: List<DunningDataResponse.DunningData>) {
        dunnings = items.sortedWith(DunningDateComparator())
        notifyDataSetChanged()
    }

    /**
     * Sorts descending by AUSDT. compareValues ranks null lowest, so null dates end up last. The
     * cast throws for any other type.
     */
    class DunningDateComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as DunningDataResponse.DunningData).AUSDT, (o1 as DunningDataResponse.DunningData).AUSDT)
        }
    }

    /**
     * A shared listener that does nothing, for rows that must not react to a click.
     */
    object NoopClickListener : View.OnClickListener {
        override fun onClick(view: View?) {

        }
    }
}
