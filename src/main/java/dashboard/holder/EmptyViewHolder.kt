/*
 * bind does nothing, so the row shows its view as inflated for every contract.
 */
package dashboard.holder

import android.view.View
import cz.mitabex.innosvet.api.Response.Contract

/**
 * Binds a Contract but adds nothing to BaseViewHolder.
 */
class EmptyViewHolder(view: View) : BaseViewHolder<Contract>(view) {
    override fun bind(item: Contract) {}

}
