/*
 * Binds agreement records into item_agreement rows. Each row shows the amount in CZK, the VS
 * number and a formatted date. It also shows an open or paid status, with a matching text colour,
 * and an icon that depends on whether an archive exists. Clicks on the row, and on the icon when
 * an archive exists, go to clickListener.onItemClick. The list is fixed at construction, and the
 * item count is its size.
 */
package app.adapters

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
import cz.mitabex.innosvet.api.Response.AgreementsResponse

/**
 * Recycler view adapter for agreements page
 *
 * @property agreements to be shown
 * @property clickListener for agreement
 */
class AgreementsAdapter(private var agreements: List<AgreementsResponse.Agreement>, val clickListener: ItemListAdapter.Listener<AgreementsResponse.Agreement>): RecyclerView.Adapter<AgreementsAdapter.AgreementViewHolder>() {

    /**
     * Resolves the row's child views once per inflated row, so that binding only sets their
     * content.
     */
    class AgreementViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val valueView: TextView = itemView.findViewById(ViewIds.txtValue)
        val dateView: TextView = itemView.findViewById(ViewIds.txtDate)
        val statusView: TextView = itemView.findViewById(ViewIds.txtStatus)
        val vsView: TextView = itemView.findViewById(ViewIds.txtVs)

        init {
            // The arrow view is only looked up, not kept
            itemView.findViewById<ImageView>(ViewIds.imgArrow)
        }

        val iconView: ImageView = itemView.findViewById(ViewIds.imgIcon)
    }

    /**
     * Every bind sets all texts, colours, the icon and both listeners. This overwrites anything
     * left on a recycled row.
     */
    override fun onBindViewHolder(holder: AgreementViewHolder, position: Int) {
        val agreement = agreements[position]
        holder.itemView.apply {
            // BETRW must be present. A null value throws here during binding.
            holder.valueView.text = agreement.BETRW!!.formatAmountCzk()
            holder.vsView.text = "VS: ${agreement.ZZVARS}"
            holder.dateView.text = resources.getString(R.string.page_agreement_date, agreement.ZZSKUDT.formatDateOrEmpty())
            // Only the exact status "OP" counts as open and shows orange. Any other value,
            // including null, is shown as paid in green.
            if (agreement.STATUS == "OP"){
                holder.statusView.text = resources.getString(R.string.page_agreement_open)
                holder.valueView.setTextColor(resources.getColor(R.color.orange))
            } else {
                holder.statusView.text = resources.getString(R.string.page_agreement_payed)
                holder.valueView.setTextColor(resources.getColor(R.color.colorGreen))
            }
            // ARCHIVE_EXIST must be non-null. Only "X" selects the PDF icon.
            if (agreement.ARCHIVE_EXIST!! == "X"){
                holder.iconView.setImageResource(R.drawable.ic_pdf)
            } else {
                holder.iconView.setImageResource(R.drawable.ic_mitabex_picto_indi_podminky)
            }
            setOnClickListener {
                clickListener.onItemClick(agreement, it)
            }
            // The icon has its own listener, so a tap on it does not reach the row's listener.
            // Without an archive, the tap does nothing.
            holder.iconView.setOnClickListener {
                if (agreement.ARCHIVE_EXIST!! == "X") {
                    clickListener.onItemClick(agreement, it)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgreementViewHolder {
        return AgreementViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_agreement, parent, false))
    }

    override fun getItemCount(): Int {
        return agreements.size
    }

}
