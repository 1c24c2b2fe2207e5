/*
 * Lists other payments as rows with a signed amount, a text, an issue date, a status label and an
 * icon chosen by the SPARTE field. The status colour tints both the label and the amount. Row taps
 * go to the listener with the row view. The payment list is fixed at construction.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemListAdapter.Listener
import app.formatters.PaymentStatusFormatter
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import app.helpers.isE2
import app.helpers.isO2
import app.helpers.setImageTint
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.OtherPaymentsResponse.OtherPayment

class OtherPaymentAdapter(private val payments: List<OtherPayment>,
                          val listener: Listener<OtherPayment>)
    : RecyclerView.Adapter<OtherPaymentAdapter.OtherPaymentViewHolder>() {

    override fun onBindViewHolder(holder: OtherPaymentViewHolder, position: Int) {
        val otherPayment = payments[position]
        // GBETW, and later STATUS, must be non-null, since the !! operators throw during binding
        // otherwise.
        holder.value.text = otherPayment.GBETW!!.formatSignedAmount()
        holder.title.text = otherPayment.HTEXT
        holder.date.text = holder.date.resources.getString(R.string.page_other_payments_date,
                otherPayment.ISSUE_DATE.formatDateOrEmpty())

        // Branches are checked in order. A null SPARTE makes both safe calls yield null, which is
        // not true, so it falls through to the briefcase icon. A value that passes both checks
        // gets the lightning icon, because isE2 is tested first.
        when {
            otherPayment.SPARTE?.isE2() == true -> {
                holder.icon.setImageResource(R.drawable.ic_mitabex_picto_lightning)
                holder.icon.setImageTint(R.color.violetLight)
            }
            otherPayment.SPARTE?.isO2() == true -> {
                holder.icon.setImageResource(R.drawable.ic_flame)
                holder.icon.setImageTint(R.color.blueLight)
            }
            else -> {
                // Every payment whose SPARTE passes neither check gets this default icon.
                holder.icon.setImageResource(R.drawable.ic_mitabex_picto_briefcase)
                holder.icon.setImageTint(R.color.colorAccent)
            }
        }

        val resources = holder.itemView.resources
        val statusFormatter = PaymentStatusFormatter(otherPayment.STATUS!!)
        holder.status.text = statusFormatter.label()
        // The label and the amount share one colour resource, so the status can also be read from
        // the amount.
        holder.status.setTextColor(resources.getColor(statusFormatter.colorRes()))
        holder.value.setTextColor(resources.getColor(statusFormatter.colorRes()))
        holder.itemView.setOnClickListener { view -> listener.onItemClick(otherPayment, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherPaymentViewHolder {
        return OtherPaymentViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_other_payment, parent,
                        false))
    }

    override fun getItemCount(): Int {
        return payments.size
    }

    /**
     * Views are looked up once when a row is inflated and reused on each rebind.
     */
    class OtherPaymentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val value: TextView = itemView.findViewById(ViewIds.txtValue)
        val title: TextView = itemView.findViewById(ViewIds.txtTitle)
        val date: TextView = itemView.findViewById(ViewIds.txtDate)
        val status: TextView = itemView.findViewById(ViewIds.txtStatus)
        val icon: ImageView = itemView.findViewById(ViewIds.ivIcon)

    }
}
