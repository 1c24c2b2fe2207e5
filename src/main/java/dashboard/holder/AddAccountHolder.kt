/*
 * Renders a list row whose single button opens the add-account screen; bind takes nothing from
 * AddAccountItem and only attaches the click handler, so navigation happens when the button is
 * tapped.
 */
package dashboard.holder

import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import app.helpers.setClickAction
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.fragment.accounts.AddAccountFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.items.ListItem
import cz.mitabex.innosvet.R.id as ViewIds

class AddAccountHolder(view: View) : BaseViewHolder<AddAccountItem>(view) {

    private val addButton: Button = view.findViewById(ViewIds.btnAction)

    override fun bind(item: AddAccountItem) {
        addButton.setClickAction {
            openFragment(AddAccountFragment())
        }
    }

    /**
     * The row's context must be MainActivity or the cast throws; the bundle always maps the name
     * of ParamKey.VALUE to true.
     */
    fun openFragment(fragment: BaseFragment) {
        ((itemView.context as MainActivity)
                .navigate(fragment, bundleOf(ParamKey.VALUE.name to true), true, null))
    }

}

class AddAccountItem : ListItem {
    override fun getContractId(): String? = null
    /**
     * View type 5 differs from every other item type in these holders.
     */
    override fun getViewType() = 5
}
