/*
 * Shows one commodity contract row with its title, address and gas-or-electricity coloring, and
 * wires two actions. The detail button stores the contract as the view model's selected contract,
 * then navigates to LocalConsumptionFragment with a shared-element transition on the row layout.
 * The menu icon opens a popup. A selection there also stores the contract, then forwards the
 * chosen menu item id and the row view to the adapter's listener.
 */
package dashboard.holder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import app.adapters.DashboardAdapter
import app.helpers.setClickAction
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.consumption.LocalConsumptionFragment
import cz.mitabex.innosvet.R.id as ViewIds

class CommodityViewHolder(view: View, val listener: DashboardAdapter.OnItemClickListener) : BaseViewHolder<Contract>(view) {
    private val titleView: TextView = view.findViewById(ViewIds.txtTitle)
    private val addressView: TextView = view.findViewById(ViewIds.txtAddress)
    private val detailBtn: Button = view.findViewById(ViewIds.btnDetail)
    val menuIcon: ImageView = view.findViewById(ViewIds.imgMenu)
    private val relativeLayout: RelativeLayout = view.findViewById(ViewIds.contractLayout)

    override fun bind(contract: Contract) {
        val resources = itemView.resources
        titleView.text = contract.getTitle()
        addressView.text = contract.ADDRESS
        // Gas uses blue for both the title and the button; every other contract uses violet.
        if (contract.isGas()) {
            titleView.setTextColor(resources.getColor(R.color.blueLight))
            detailBtn.setBackgroundColor(resources.getColor(R.color.blueLight))
        } else {
            titleView.setTextColor(titleView.resources.getColor(R.color.violetLight))
            detailBtn.setBackgroundColor(resources.getColor(R.color.violetLight))
        }


        detailBtn.setClickAction {
            openFragment(LocalConsumptionFragment(), contract)
        }

        // The icon turns 180 degrees when the popup opens and another 180 when it is dismissed, so
        // it ends at its starting angle.
        menuIcon.setClickAction {
            menuIcon.animate().rotationBy(180f).start()
            val context = itemView.context
            val popup = PopupMenu(context, menuIcon)
            val inflater = popup.menuInflater
            inflater.inflate(R.menu.local_commodity, popup.menu)
            popup.setOnMenuItemClickListener {
                val activity = (itemView.context as MainActivity)
                // The contract is stored before the listener call so it is already selected when
                // the listener handles the item id.
                activity.viewModel.selectedContract.value = contract
                listener.onItemClicked(it.itemId, itemView)
                true
            }
            popup.setOnDismissListener {
                menuIcon.animate().rotationBy(180f).start()
            }
            popup.show()
        }
    }

    fun openFragment(fragment: BaseFragment, contract: Contract) {
        val activity = (itemView.context as MainActivity)
        activity.viewModel.selectedContract.value = contract
        // The row layout is passed as the shared view under the name "contract".
        relativeLayout.transitionName = "contract"
        activity.navigate(fragment, null, true, relativeLayout)
    }
}
