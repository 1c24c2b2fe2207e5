/*
 * Renders the payment status banner from a PaymentStatusItem in one of three states: overdue with
 * needsMeterReading set, overdue only, or all paid.
 */
package dashboard.holder

import android.view.View
import android.widget.TextView
import app.adapters.DashboardAdapter
import app.helpers.setClickAction
import app.helpers.setDrawableLeft
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.R.id as ViewIds

class PaymentStatusViewHolder(view: View, val listener: DashboardAdapter.OnItemClickListener) : BaseViewHolder<PaymentStatusItem>(view) {

    override fun bind(item: PaymentStatusItem) {
        // With any overdue contract the row gets a warning icon, and taps are forwarded to the
        // listener with id 0. The all-paid branch sets no click action.
        if (item.overdueCount > 0) {
            val txtStatus = itemView.findViewById<TextView>(ViewIds.txtStatus)
            txtStatus.setDrawableLeft(R.drawable.ic_mitabex_picto_docs_exclamation)
                // needsMeterReading takes precedence over the overdue count: the banner turns red
                // and shows a fixed message without the number.
                if (item.needsMeterReading) {
                    txtStatus.setBackgroundColor(itemView.resources.getColor(R.color.red))
                    txtStatus.setText(R.string.page_dashboard_payment_error)
                    itemView.setClickAction {
                        listener.onItemClicked(0, it)
                    }
                } else {
                    txtStatus.setBackgroundColor(itemView.resources.getColor(R.color.colorAccent))
                    // The string is picked by count: 1 uses the first, 2 to 4 the second, and 5 or
                    // more the last. For example, 3 overdue contracts give the second string with
                    // "3" filled in.
                    val text = when (item.overdueCount) {
                        1 -> R.string.page_dashboard_payment_warning_one
                        2, 3, 4 -> R.string.page_dashboard_payment_warning_two
                        else -> R.string.page_dashboard_payment_warning_more
                    }
                    txtStatus.text = itemView.resources.getString(text, item.overdueCount.toString())
                    itemView.setClickAction {
                        listener.onItemClicked(0, it)
                    }
                }
        } else {
            val txtStatus = itemView.findViewById<TextView>(ViewIds.txtStatus)
            txtStatus.setDrawableLeft(R.drawable.ic_ok_white)
            txtStatus.setBackgroundColor(itemView.resources.getColor(R.color.green_dark))
            txtStatus.setText(R.string.page_dashboard_payment_ok)
        }
    }

}
