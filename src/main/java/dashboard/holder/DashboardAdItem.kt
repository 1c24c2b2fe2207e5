/*
 * List item for the ad card, view type 4, tied to no contract.
 */
package dashboard.holder

import app.items.ListItem

class DashboardAdItem(val isGas: Boolean): ListItem {
    override fun getViewType() = 4

    override fun getContractId() = null

}
