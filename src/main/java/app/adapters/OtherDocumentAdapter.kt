/*
 * Lists other documents as rows of amount, number, variable symbol and creation date, and forwards
 * row taps to the listener. The list is fixed at construction and has no clear or update method.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemListAdapter.Listener
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.OtherDocumentsResponse.OtherDocument

class OtherDocumentAdapter(private val documents: List<OtherDocument>,
                           val listener: Listener<OtherDocument>) :
        RecyclerView.Adapter<OtherDocumentAdapter.OtherDocumentViewHolder>() {

    override fun onBindViewHolder(holder: OtherDocumentViewHolder, position: Int) {
        val otherDoc = documents[position]
        // A null BETRZ gives null text, which leaves the field empty rather than throwing.
        holder.value.text = otherDoc.BETRZ?.formatAmountCzk()
        holder.number.text = otherDoc.XBLNR
        // ZZVARS goes into the string resource's placeholder as it is.
        holder.vs.text = holder.vs.resources.getString(R.string.page_dun_vs2, otherDoc.ZZVARS)
        holder.date.text = otherDoc.CPUDT.formatDateOrEmpty()
        // The lambda's view is the clicked row itself, passed along with the document.
        holder.itemView.setOnClickListener { view -> listener.onItemClick(otherDoc, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherDocumentViewHolder {
        return OtherDocumentViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_other_document, parent, false))
    }

    override fun getItemCount(): Int {
        return documents.size
    }

    /**
     * The four text fields are looked up once per inflated row, so rebinding does not search for
     * them again.
     */
    class OtherDocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val value: TextView = itemView.findViewById(ViewIds.txtValue)
        val number: TextView = itemView.findViewById(ViewIds.txtNumber)
        val date: TextView = itemView.findViewById(ViewIds.txtDate)
        val vs: TextView = itemView.findViewById(ViewIds.txtVs)
    }

}
