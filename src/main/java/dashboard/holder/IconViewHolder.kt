/*
 * Shows a single drawable in a dashboard row. IconView4 is its list item: view type 7, tied to no
 * contract, carrying the drawable resource id that bind sets on the ImageView.
 */
package dashboard.holder

import android.view.View
import android.widget.ImageView
import app.items.ListItem
import cz.mitabex.innosvet.R.id as ViewIds

class IconViewHolder(view: View) : BaseViewHolder<IconViewHolder.IconView4>(view) {
    private val iconView: ImageView = view.findViewById(ViewIds.imgIcon)

    override fun bind(item: IconView4) {
        iconView.setImageResource(item.iconRes)
    }

    class IconView4(val iconRes: Int) : ListItem {
        override fun getViewType() = 7

        override fun getContractId() = null

    }

}
