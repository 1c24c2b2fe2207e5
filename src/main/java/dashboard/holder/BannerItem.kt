/*
 * Wraps a Banner as a list entry of view type 6 with no contract.
 */
package dashboard.holder

import cz.mitabex.innosvet.api.Response.Banner
import app.items.ListItem

class BannerItem(val banner: Banner) : ListItem {
    override fun getContractId(): String? = null
    override fun getViewType() = 6
}
