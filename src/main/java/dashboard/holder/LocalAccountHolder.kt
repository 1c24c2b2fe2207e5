/*
 * Renders a row whose button opens AddLocalAccountFragment, the same target as the
 * add-local-account row, while its nested item reports view type 8 instead of 11; bind ignores the
 * item and only attaches the click.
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

class LocalAccountHolder(view: View) : BaseViewHolder<LocalAccountHolder.LocalAccountItem>(view) {

    private val localButton: Button = view.findViewById(ViewIds.btnAction)

    override fun bind(item: LocalAccountItem) {
        localButton.setClickAction {
            openFragment(AddLocalAccountFragment())
        }
    }

    /**
     * Requires the row's context to be MainActivity, else the cast throws; the bundle always
     * carries ParamKey.VALUE's name mapped to true.
     */
    fun openFragment(fragment: BaseFragment) {
        ((itemView.context as MainActivity)
                .navigate(fragment, bundleOf(ParamKey.VALUE.name to true), true, null))
    }

    class LocalAccountItem : ListItem {
        override fun getContractId(): String? = null
        override fun getViewType() = 8
    }

}
