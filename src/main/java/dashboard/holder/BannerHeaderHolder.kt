/*
 * Shows a banner's header as underlined text and reports taps on the whole row to the adapter's
 * click listener.
 */
package dashboard.holder

import android.text.Html
import android.view.View
import android.widget.TextView
import app.adapters.DashboardAdapter
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds

class BannerHeaderHolder(view: View, val listener: DashboardAdapter.OnItemClickListener) : BaseViewHolder<BannerHeaderItem>(view) {

    private val header: TextView = view.findViewById(ViewIds.txtBannerLine1)

    override fun bind(item: BannerHeaderItem) {
        // The header is parsed as HTML after the underline tag, so markup inside it also renders.
        header.text = Html.fromHtml("<u>" + item.banner.Header)

        itemView.setClickAction {
            // Sends the fixed code 10, equal to BannerHeaderItem's view type, with the tapped
            // view.
            listener.onItemClicked(10, it)
        }
    }
}
