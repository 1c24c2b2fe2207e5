/*
 * Binds bill records into list rows and one footer row, on top of a base adapter that holds the
 * item list and the listener. Each row shows the signed total, the billing period, the invoice
 * type and a status label, and the status colour also tints the amount. The PDF icon is tinted by
 * the archive flag. Taps on the row are forwarded to the listener with the tapped view, and so are
 * taps on the icon, but only for archived bills.
 */
package app.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.formatters.PaymentStatusFormatter as InvoiceStatusFormatter
import app.formatters.InvoiceTypeFormatter
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillsResponse.BillsData

/**
 * Adapter for bill items followed by the invoices footer.
 */
class BillsAdapter(items: List<BillsData>,
                   listener: Listener<BillsData>) : TrailingItemAdapter<BillsData, BillsAdapter.BillViewHolder, BillsAdapter.FooterViewHolder>(items, listener) {


    override fun createItem(parent: ViewGroup, viewType: Int): BillViewHolder {
        return BillViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_invoice, parent, false))
    }

    override fun createFooter(parent: ViewGroup, viewType: Int): FooterViewHolder {
        return FooterViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.footer_invoices, parent, false))
    }

    /**
     * BETRW_TOT, ZBillDetail, INV_TYPE and STATUS must all be non-null, since the !! operators
     * throw otherwise. The period is built from the two dates, each formatted on its own and
     * joined by " - ".
     */
    override fun bindItem(holder: BillViewHolder, position: Int) {
        val bill = items[position]
        val resources = holder.itemView.resources
        holder.value.text = bill.BETRW_TOT!!.formatSignedAmount()
        holder.date.text = bill.BEGABRPE.formatDateOrEmpty() + " - " + bill.ENDABRPE.formatDateOrEmpty()
        // Grey marks a bill without an archived PDF and the accent colour marks one with it,
        // matching the guard on the icon's click handler below.
        if (!bill.ZBillDetail!!.ARCHIVED) {
            holder.pdfImage.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.colorGrey))
        } else {
            holder.pdfImage.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent))
        }
        holder.description.text = InvoiceTypeFormatter(bill.INV_TYPE!!).label()
        val statusFormatter = InvoiceStatusFormatter(bill.STATUS!!)
        holder.status.text = statusFormatter.label()
        holder.status.setTextColor(resources.getColor(statusFormatter.colorRes()))
        holder.value.setTextColor(resources.getColor(statusFormatter.colorRes()))
        holder.itemView.setOnClickListener { listener.onItemClick(bill, holder.itemView) }
        holder.pdfImage.setOnClickListener {
            // The icon passes itself rather than itemView, so the listener can tell an icon tap
            // from a row tap. On a non-archived bill, tapping the icon does nothing.
            if (bill.ZBillDetail!!.ARCHIVED) {
                listener.onItemClick(bill, holder.pdfImage)
            }
        }
    }

    override fun bindFooter(holder: FooterViewHolder, position: Int) {
        // With GONE the footer takes no space and is not shown, and the button action below is
        // still set.
        holder.itemView.visibility = View.GONE
        holder.elfaButton.setClickAction { view -> listener.onAddClick(view) }
    }

    class BillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        
        val pdfImage: ImageView = itemView.findViewById(ViewIds.imgPdf)
        val description: TextView = itemView.findViewById(ViewIds.txtDesc)
        val value: TextView = itemView.findViewById(ViewIds.txtValue)
        val status: TextView = itemView.findViewById(ViewIds.txtStatus)
        val date: TextView = itemView.findViewById(ViewIds.txtDate)

    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val elfaButton: TextView = itemView.findViewById<Button>(ViewIds.btnElfa)
    }
}
