/*
 * Binds a non-commodity contract row with its title, address, and total quantity formatted as
 * currency with its unit. A tap anywhere on the row stores the contract as selected and opens
 * NonCommodityContractFragment.
 */
package dashboard.holder

import android.view.View
import android.widget.TextView
import app.helpers.ValueFormatter
import app.helpers.setClickAction
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.contract.NonCommodityContractFragment
import cz.mitabex.innosvet.R.id as ViewIds

class NonCommodityViewHolder(view: View) : BaseViewHolder<Contract>(view) {
    private val titleView: TextView = view.findViewById(ViewIds.txtTitle)
    private val addressView: TextView = view.findViewById(ViewIds.txtAddress)
    private val counterView: TextView = view.findViewById(ViewIds.txtCounter)

    override fun bind(contract: Contract) {
        titleView.text = contract.getNonCommodityTitle()
        addressView.text = contract.ADDRESS

        // TOTAL_QUANTITY must be non-null and parse as a float, or bind throws. A total of zero or
        // less hides the counter.
        val totalQuantity = contract.TOTAL_QUANTITY!!.toFloat()
        counterView.text = ValueFormatter.formatCurrency(totalQuantity) + " " + contract.TOTAL_QUANTITY_UNIT
        counterView.visibility = if (totalQuantity > 0) View.VISIBLE else View.GONE

        itemView.setClickAction {
            openFragment(NonCommodityContractFragment(), contract)
        }
    }

    fun openFragment(fragment: BaseFragment, contract: Contract) {
        val activity = (itemView.context as MainActivity)
        activity.viewModel.selectedContract.value = contract
        // The whole row serves as the shared element for the navigation transition.
        itemView.transitionName = "contract"
        activity.navigate(fragment, null, true, itemView)
    }
}
