/*
 * Renders a row whose button opens ServicesFragment through MainActivity; the nested item has view
 * type 12 and no contract id, and bind uses nothing from it.
 */
package dashboard.holder

import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import app.helpers.setClickAction
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.services.ServicesFragment
import cz.mitabex.innosvet.util.ParamKey
import app.items.ListItem
import cz.mitabex.innosvet.R.id as ViewIds

class ServicesHolder(view: View) : BaseViewHolder<ServicesHolder.ServicesItem>(view) {

    private val servicesButton: Button = view.findViewById(ViewIds.btnAction)

    override fun bind(item: ServicesItem) {
        servicesButton.setClickAction {
            openFragment(ServicesFragment())
        }
    }

    /**
     * The cast throws unless the row's context is MainActivity; the bundle holds ParamKey.VALUE's
     * name mapped to true.
     */
    fun openFragment(fragment: BaseFragment) {
        ((itemView.context as MainActivity)
                .navigate(fragment, bundleOf(ParamKey.VALUE.name to true), true, null))
    }

    class ServicesItem : ListItem {
        override fun getContractId(): String? = null
        override fun getViewType() = 12
    }

}
