/*
 * Fills a banner row with up to three text lines and an image loaded by Glide, and opens the
 * banner's link when the row is tapped.
 */
package dashboard.holder

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.helpers.openUrl
import app.helpers.setClickAction
import com.bumptech.glide.Glide as ImageLoader
import cz.mitabex.innosvet.R.id as ViewIds

class BannerHolder(view: View) : BaseViewHolder<BannerItem>(view) {

    private val image: ImageView = view.findViewById(ViewIds.imgBanner)
    private val firstLine: TextView = view.findViewById(ViewIds.txtBannerLine1)
    private val secondLine: TextView = view.findViewById(ViewIds.txtBannerLine2)
    private val txtBannerLine3: TextView = view.findViewById(ViewIds.txtBannerLine3)

    override fun bind(item: BannerItem) {
        firstLine.text = item.banner.FirstLineText
        secondLine.text = item.banner.SecondLineText
        txtBannerLine3.text = item.banner.ThirdLineText
        // TextUtils.isEmpty is true for null or "", so a missing third line collapses instead of
        // leaving a gap; setting VISIBLE otherwise matters because a recycled holder may still be
        // GONE.
        txtBannerLine3.visibility = if (TextUtils.isEmpty(item.banner.ThirdLineText)) View.GONE else View.VISIBLE

        ImageLoader.with(itemView.context).load(item.banner.Image).into(image)

        itemView.setClickAction {
            // Link is read at tap time and must be non-null, or the !! throws.
            itemView.context.openUrl(item.banner.Link!!)
        }
    }
}
