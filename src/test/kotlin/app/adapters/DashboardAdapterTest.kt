/*
 * Checks which rows DashboardAdapter builds from contracts and an account group, plus the sorting
 * and filtering helpers of the deposit and reading adapters. Each adapter test flattens the item
 * list into strings through rows(), so one assertion covers both order and content. Commodity
 * headers appear as "icon:" names, contracts as their ids, and every other row as its numeric view
 * type. The payment-status test inflates a real layout under Robolectric and compares the shown
 * text with string resources.
 */
package app.adapters

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.consumption.AccountGroup
import app.consumption.ReadingEntry
import app.items.ListItem
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.AccountData
import cz.mitabex.innosvet.api.Response.Banner
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import dashboard.holder.IconViewHolder
import dashboard.holder.PaymentStatusItem
import dashboard.holder.PaymentStatusViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardAdapterTest {

    /**
     * A no-op click listener, since these tests only inspect the built item lists.
     */
    private val listener = object : DashboardAdapter.OnItemClickListener {
        override fun onItemClicked(type: Int, view: View) {}
    }

    /**
     * Wraps a single account in an AccountGroup. typeCode and ZIdentityCategory are the two inputs
     * the dashboard tests vary.
     */
    private fun identity(typeCode: Int = 0, category: String = "2") = AccountGroup(AccountData().apply {
        ZIdentityID = "7"; ZIdentityName = "jan novak"; ZIdentitySort = "1"; ZIdentityBirthdt = "1980-01-01"
        ZIdentityCategory = category; ZIdentityPODCount = "1"
    }, typeCode)

    /**
     * The bill, deposit and reminder arguments set X_BILL_FAEL, X_BBP_FAEL and XMAHN respectively.
     */
    private fun contract(id: String, sparte: String, bill: Boolean = false, deposit: Boolean = false, reminder: Boolean = false) = Contract().apply {
        CONTRACT_ID = id; SPARTE = sparte; X_BILL_FAEL = bill; X_BBP_FAEL = deposit; XMAHN = reminder
    }

    /**
     * Maps items to strings so a whole list compares in one assertEquals. An icon that is neither
     * gas nor electricity reads as "other".
     */
    private fun rows(adapter: DashboardAdapter) = adapter.items.map {
        when (it) {
            is IconViewHolder.IconView4 -> "icon:" + when (it.iconRes) { R.drawable.ic_gas -> "gas"; R.drawable.ic_el -> "el"; else -> "other" }
            is Contract -> it.contractId
            else -> it.viewType.toString()
        }
    }

    @Test
    fun withoutContractsTheDashboardOffersBothCommoditiesAndTheServices() {
        // With no contracts, each commodity header is followed by a row of view type 4, and the
        // services part ends with type 12.
        assertEquals(listOf("icon:gas", "4", "icon:el", "4", "icon:other", "12"), rows(DashboardAdapter(emptyList(), listener, identity())))
        // Type code 2 puts rows 5 and 8 above the same list.
        assertEquals(listOf("5", "8", "icon:gas", "4", "icon:el", "4", "icon:other", "12"), rows(DashboardAdapter(emptyList(), listener, identity(2))))
        // Category "5" leaves out the "other" header and row 12.
        assertEquals(listOf("icon:gas", "4", "icon:el", "4"), rows(DashboardAdapter(emptyList(), listener, identity(category = "5"))))
    }

    @Test
    fun contractsAreGroupedElectricityFirstAndSortedByUrgency() {
        val contracts = listOf(contract("e-plain", "E2"), contract("other", "XX"), contract("e-reminder", "E2", reminder = true),
                contract("e-bill", "E2", bill = true), contract("g-deposit", "O2", deposit = true))
        val adapter = DashboardAdapter(contracts, listener, identity())
        // Row 0 comes first when there are contracts. Electricity (E2) precedes gas (O2), and
        // within a group a reminder ranks above a bill, which ranks above an unflagged contract.
        // Unknown SPARTE values fall under the "other" header.
        assertEquals(listOf("0", "icon:el", "e-reminder", "e-bill", "e-plain", "icon:gas", "g-deposit", "icon:other", "other", "12"), rows(adapter))

        val withoutGas = DashboardAdapter(listOf(contract("e", "E2")), listener, identity(category = "5"))
        // A commodity with no contract keeps its header followed by a type-4 row.
        assertEquals(listOf("0", "icon:el", "e", "icon:gas", "4"), rows(withoutGas))

        val local = DashboardAdapter(listOf(contract("g", "O2"), contract("e", "E2")), listener, identity(1))
        // Type code 1 has no row 0, and it ends with row 11 instead of the "other" group and row
        // 12.
        assertEquals(listOf("icon:el", "e", "icon:gas", "g", "11"), rows(local))
    }

    @Test
    fun bannerIsAddedOnceBelowThePaymentStatus() {
        val adapter = DashboardAdapter(listOf(contract("e", "E2")), listener, identity())
        // The second addBanner adds nothing: row 10 appears once, right after row 0, and row 6 is
        // appended at the end.
        adapter.addBanner(Banner())
        adapter.addBanner(Banner())
        assertEquals(listOf("0", "10", "icon:el", "e", "icon:gas", "4", "icon:other", "12", "6"), rows(adapter))

        val withoutStatus = DashboardAdapter(emptyList(), listener, identity())
        withoutStatus.addBanner(Banner())
        // Without a status row, the banner header becomes the very first item.
        assertEquals(ListItem.DASH_BANNER_HEADER, withoutStatus.items[0].viewType)
    }

    @Test
    fun paymentStatusRowNamesTheOverdueCountOrTheMissingReading() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.item_header, null)
        val holder = PaymentStatusViewHolder(view, listener)
        val text = view.findViewById<TextView>(R.id.txtStatus)

        // Three contracts flagged for a bill or a deposit produce the warning with the count "3".
        // A single reminder switches to the error text, and no flags give the OK text.
        holder.bind(PaymentStatusItem(listOf(contract("a", "E2", bill = true), contract("b", "O2", deposit = true), contract("c", "E2", bill = true))))
        assertEquals(context.getString(R.string.page_dashboard_payment_warning_two, "3"), text.text.toString())
        holder.bind(PaymentStatusItem(listOf(contract("a", "E2", bill = true, reminder = true))))
        assertEquals(context.getString(R.string.page_dashboard_payment_error), text.text.toString())
        holder.bind(PaymentStatusItem(listOf(contract("a", "E2"))))
        assertEquals(context.getString(R.string.page_dashboard_payment_ok), text.text.toString())
    }

    @Test
    fun depositsAreRankedByStatus() {
        val deposits = listOf("P", "U", "C", "D+", "D").map { status -> ZBBPSViewList().apply { STATUS = status } }.toMutableList()
        DepositsAdapter.sortByStatus(deposits)
        // sortByStatus reorders the list in place, so P, U, C, D+, D becomes D, D+, C, U, P.
        assertEquals(listOf("D", "D+", "C", "U", "P"), deposits.map { it.STATUS })
    }

    @Test
    fun depositsWithoutAStatusArgumentShowThemAll() {
        val deposits = listOf("U", "D").map { status -> ZBBPSViewList().apply { STATUS = status } }
        val deposited = object : ItemListAdapter.Listener<ZBBPSViewList> {
            override fun onItemClick(item: ZBBPSViewList, view: View) {}
            override fun onAddClick(view: View) {}
        }
        // With no statuses given, both deposits are kept and the call returns 2.
        assertEquals(2, DepositsAdapter(deposits, deposited).filterByStatuses())
    }

    @Test
    fun sameDayReadingsWithOtherLabelsThanDAreOrderedOneWay() {
        val sensor = ReadingEntry(10f, "S", 1_700_000_000_000)
        val own = ReadingEntry(20f, "Z", 1_700_000_060_000)
        // The readings are a minute (60000 ms) apart. The comparator ranks Z before S in both
        // argument orders, returning -1 and 1.
        assertEquals(-1, ReadingAdapter.ReadingComparator.compare(own, sensor))
        assertEquals(1, ReadingAdapter.ReadingComparator.compare(sensor, own))
    }
}
