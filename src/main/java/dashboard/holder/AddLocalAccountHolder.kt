/*
 * Renders a row whose button opens AddLocalAccountFragment, built the same way as the add-account
 * row; the item class is nested in the holder, and bind ignores the item, only wiring the click.
 */
package dashboard.holder

import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import app.helpers.setClickAction
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.fragment.accounts.AddLocalAccountFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.items.ListItem
import cz.mitabex.innosvet.R.id as ViewIds

class AddLocalAccountHolder(view: View) : BaseViewHolder<AddLocalAccountHolder.AddLocalAccountItem>(view) {

    private val addLocalButton: Button = view.findViewById(ViewIds.btnAction)

    override fun bind(item: AddLocalAccountItem) {
        addLocalButton.setClickAction {
            openFragment(AddLocalAccountFragment())
        }
    }

    /**
     * Casts the row's context to MainActivity, which throws if the list lives in another activity,
     * and passes a bundle mapping ParamKey.VALUE's name to true.
     */
    fun openFragment(fragment: BaseFragment) {
        ((itemView.context as MainActivity)
                .navigate(fragment, bundleOf(ParamKey.VALUE.name to true), true, null))
    }

    class AddLocalAccountItem : ListItem {
        override fun getContractId(): String? = null
        /**
         * Type 11, distinct from the add-account row's 5.
         */
        override fun getViewType() = 11
    }

}
