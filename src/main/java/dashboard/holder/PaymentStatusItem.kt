/*
 * Summarizes payment state across contracts for the dashboard status row, view type 0. It counts
 * contracts with either overdue flag set and notes whether any has XMAHN set. It also remembers
 * the id of the first matching contract in getOrder order.
 */
package dashboard.holder

import cz.mitabex.innosvet.api.Response.Contract
import app.items.ListItem

class PaymentStatusItem(private val contracts: List<Contract>) : ListItem {
    var overdueCount = 0
        private set
    private var contractId: String? = null
    var needsMeterReading = false
        private set

    init {
        //contracts must be in correct order
        contracts.sortedWith(OrderComparator()).forEach {
            // A null flag counts as not set.
            if (it.X_BILL_FAEL == true || it.X_BBP_FAEL == true) {
                overdueCount++
                if (contractId == null) contractId = it.contractId
            }
            if (it.XMAHN == true) {
                needsMeterReading = true
                if (contractId == null) contractId = it.contractId
            }
        }
    }

    override fun getViewType() = 0

    override fun getContractId() = null



    /**
     * Sorts ascending by getOrder using compareValues, which puts null orders first.
     */
    class OrderComparator : Comparator<Contract> {
        override fun compare(o1: Contract, o2: Contract): Int {
            return compareValues(o1.getOrder(), o2.getOrder())
        }
    }
}
