/*
 * Shows a list of deposits with a trailing footer, lets the screen narrow the list by status code
 * or due date, and keeps rows ordered by a status rank. allDeposits holds the full list, while
 * items holds what is shown. Each filter rebuilds items from allDeposits, ranks it with
 * sortByStatus and refreshes the adapter. Rows are coloured and labelled by STATUS, and row clicks
 * and both footer buttons report to the listener passed in.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helpers.DateUtils2
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import java.util.Collections

class DepositsAdapter(deposits: List<ZBBPSViewList>, listener: ItemListAdapter.Listener<ZBBPSViewList>) : TrailingItemAdapter<ZBBPSViewList, DepositsAdapter.DepositViewHolder, DepositsAdapter.FooterViewHolder>(ArrayList(deposits), listener) {


    /**
     * The unfiltered source for every filter: filters read from it and write only to items, so
     * narrowing the view never drops deposits from it.
     */
    private var allDeposits = deposits

    init {
        sortByStatus(items)
    }

    /**
     * Keeps allDeposits in step with the new list so later filters start from it, then re-ranks
     * the shown items.
     */
    override fun replaceItems(newList: List<ZBBPSViewList>) {
        super.replaceItems(newList)
        allDeposits = newList
        sortByStatus(items)
    }

    fun filterByStatus(status: String, expired: Boolean): Int {
        // matching deposits are appended to the currently shown items
        val filtered = ArrayList(items)
        val now = System.currentTimeMillis()
        if (expired) {
            // The expired branch keeps deposits whose FAEDN parses to a time before now, and the
            // other branch keeps those after now. A deposit due at exactly now matches neither
            // branch.
            filtered.addAll(allDeposits.filter { it -> it.STATUS == status && DateUtils2.parseMillis(it.FAEDN) < now })
        } else {
            filtered.addAll(allDeposits.filter { it -> it.STATUS == status && DateUtils2.parseMillis(it.FAEDN) > now })
        }
        // items is reassigned before sortByStatus, so the ranking applies to the merged list, and
        // the returned count includes both the old and the added rows.
        assignItems(filtered)
        sortByStatus(items)
        notifyDataSetChanged()
        return items.size
    }


    /**
     * Rebuilds items from allDeposits for the given codes, grouped in argument order. With no
     * codes or a null first code it shows every deposit. It returns the shown count.
     */
    fun filterByStatuses(vararg statuses: String?): Int {
        if (statuses.isNotEmpty() && statuses[0] != null) {
            val filtered = mutableListOf<ZBBPSViewList>()
            for (status in statuses)
                // A code passed twice adds its deposits twice.
                filtered.addAll(allDeposits.filter { it -> it.STATUS == status })
            assignItems(filtered)
        } else
            assignItems(allDeposits)

        // zaplacene chceme od nejnovejsiho po datu k nejstaresimu
        if (statuses.getOrNull(0) == "U") {
            // The date sort runs before sortByStatus, and Collections.sort is stable, so
            // descending FAEDN order survives inside each rank. For example, filterByStatuses("U")
            // yields only rank-4 rows, so the final list stays newest first.
            assignItems(items.sortedWith(DepositsAdapter.DateDescComparator()))
        }
        sortByStatus(items)
        notifyDataSetChanged()
        return items.size
    }

    override fun createFooter(parent: ViewGroup, viewType: Int): FooterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.footer_deposits, parent, false)
        return FooterViewHolder(view)
    }

    override fun bindFooter(holder: FooterViewHolder, position: Int) {
        // Both footer buttons call the same listener method, onAddClick.
        holder.changeDeposit.setClickAction(listener::onAddClick)
        holder.downloadPlan.setClickAction(listener::onAddClick)
    }

    override fun createItem(parent: ViewGroup, viewType: Int): DepositViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_deposit, parent, false)
        return DepositViewHolder(view)
    }

    override fun bindItem(holder: DepositViewHolder, position: Int) {
        val deposit: ZBBPSViewList = items[position]
        val context = holder.itemView
        val res = context.resources
        // BETRW_TOT is asserted non-null, so a deposit without it throws while binding.
        holder.value.text = deposit.BETRW_TOT!!.formatSignedAmount()
        holder.date.text = res.getString(R.string.page_deposit_date, deposit.FAEDN.formatDateOrEmpty() )

        // Text and colours are set only for the codes listed below. For a null or unlisted STATUS,
        // the holder keeps whatever status text and colours it had before.
        deposit.STATUS?.let {
            when (it) {
                "C" -> {
                    holder.status.text = res.getString(R.string.page_deposits_waiting)
                    holder.status.setTextColor(res.getColor(R.color.blueLight))
                    holder.value.setTextColor(res.getColor(R.color.blueLight))
                }
                "D" -> {
                    holder.status.text = res.getString(R.string.page_deposits_unpaid)
                    holder.status.setTextColor(res.getColor(R.color.red))
                    holder.value.setTextColor(res.getColor(R.color.red))
                }
                "P" -> {
                    holder.status.text = res.getString(R.string.page_deposits_to_pay)
                    holder.status.setTextColor(res.getColor(R.color.colorPrimary))
                    holder.value.setTextColor(res.getColor(R.color.colorPrimary))
                }
                "U" -> {
                    holder.value.setTextColor(res.getColor(R.color.colorGreen))
                    holder.status.text = res.getString(R.string.page_deposits_paid)
                    holder.status.setTextColor(res.getColor(R.color.colorGreen))
                }

                "C+", "D+", "P+" -> {
                    // The partial codes put OBETW into the status text and assert it non-null.
                    holder.status.text = res.getString(R.string.page_deposits_part_unpaid, deposit.OBETW!!.formatAmountCzk())
                    holder.status.setTextColor(res.getColor(R.color.colorAccent))
                    holder.value.setTextColor(res.getColor(R.color.colorAccent))
                }
            }
        }
        // The click passes the bound deposit and the row view.
        context.setOnClickListener {
            listener.onItemClick(deposit, context)
        }
    }


    /**
     * Replaces the status ranking with plain FAEDN ascending order until the next filter or
     * replaceItems call re-ranks the list.
     */
    fun sortByDateAscending() {
        assignItems(items.sortedWith(DepositsAdapter.DateAscComparator()))
        notifyDataSetChanged()
    }

    class DepositViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date = itemView.findViewById<TextView>(ViewIds.txtDate)
        val value = itemView.findViewById<TextView>(ViewIds.txtValue)
        val status = itemView.findViewById<TextView>(ViewIds.txtStatus)
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val changeDeposit = itemView.findViewById<Button>(ViewIds.btnChangeDeposit)
        val downloadPlan = itemView.findViewById<Button>(ViewIds.btnDownloadPlan)
    }

    companion object {
        private object StatusSortComparator : Comparator<ZBBPSViewList> {
            override fun compare(o1: ZBBPSViewList, o2: ZBBPSViewList): Int {
                return o1.sort.compareTo(o2.sort)
            }
        }

        /**
         * Gives each deposit a sort rank from STATUS and sorts the list in place by it: D is 1,
         * C+/D+/P+ are 2, C is 3, U is 4 and P is 5. A null or unlisted STATUS leaves that
         * deposit's existing sort value untouched. Lists shorter than two return before any rank
         * is written.
         */
        fun sortByStatus(list: List<ZBBPSViewList>) {
            if (list.size < 2)
                return

            for (d in list) {
                when (d.STATUS ?: continue) {
                    "D" -> d.sort = 1
                    "C+", "D+", "P+" -> d.sort = 2
                    "C" -> d.sort = 3
                    "U" -> d.sort = 4
                    "P" -> d.sort = 5
                }
            }

            // Collections.sort mutates the list passed in, so the callers pass the adapter's own
            // items.
            Collections.sort(list, StatusSortComparator)
        }
    }


    /**
     * Orders by FAEDN, newest first, through compareValues, which ranks null below non-null, so
     * null dates end up last here. The cast throws for anything other than ZBBPSViewList.
     */
    class DateDescComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as ZBBPSViewList).FAEDN, (o1 as ZBBPSViewList).FAEDN)
        }
    }

    /**
     * Same cast and comparison as DateDescComparator with the operands swapped, so null FAEDN
     * comes first.
     */
    class DateAscComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as ZBBPSViewList).FAEDN, (o2 as ZBBPSViewList).FAEDN)
        }
    }
}
