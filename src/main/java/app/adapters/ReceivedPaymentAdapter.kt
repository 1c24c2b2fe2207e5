/*
 * Binds a fixed list of received payments, one row per entry, writing each payment's signed
 * amount, HTEXT title, ZZVARS reference and payment date into item_received_payment.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ReceivedPaymentsResponse

class ReceivedPaymentAdapter(private val payments: List<ReceivedPaymentsResponse.ReceivedPayment>) : RecyclerView.Adapter<ReceivedPaymentAdapter.PaymentViewHolder>() {

    class PaymentViewHolder(view: View):RecyclerView.ViewHolder(view){
        val valueText: TextView = itemView.findViewById(R.id.txtValue)
        val descText: TextView = itemView.findViewById(R.id.txtDesc)
        val dateText: TextView = itemView.findViewById(R.id.txtDate)
        val titleText: TextView = itemView.findViewById(R.id.txtTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentViewHolder {
        // Inflating against the parent without attaching it lets the row take its layout params
        // from the RecyclerView.
        val LayoutItem = LayoutInflater.from(parent.context).inflate(R.layout.item_received_payment,parent,false)
        return PaymentViewHolder(LayoutItem)
    }

    override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {
        val payment = payments[position]

        holder.valueText.text = payment.BETRW!!.formatSignedAmount()
        holder.titleText.text = payment.HTEXT
        // ZZVARS and the formatted PAYDT are passed as format arguments to string resources, so
        // the wording around them comes from page_dun_vs2 and page_billing_date.
        holder.descText.text = holder.descText.resources.getString(R.string.page_dun_vs2, payment.ZZVARS)
        holder.dateText.text = holder.itemView.resources.getString(R.string.page_billing_date, payment.PAYDT.formatDateOrEmpty())
    }

    override fun getItemCount(): Int {
        return payments.size
    }


}
