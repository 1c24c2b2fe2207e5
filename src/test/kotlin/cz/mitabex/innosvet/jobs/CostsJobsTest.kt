/*
 * Checks the costs screens of the first test customer's contracts, reaching them through the Costs
 * button on a dashboard contract card. The harness is lazy, so a test can point dataFile at an
 * edited copy of the stub data before the first use of app. stop() in the After method creates the
 * harness if a test never touched it.
 */
package cz.mitabex.innosvet.jobs

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapters.DashboardAdapter
import app.items.ListItem
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.billing.ChangeDepositFragment
import cz.mitabex.innosvet.fragment.costs.CostsFragment
import cz.mitabex.innosvet.fragment.costs.CostsMoreInfoFragment
import cz.mitabex.innosvet.fragment.costs.PaymentHistoryFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CostsJobsTest {
    private var dataFile = "stubs/backend/data.json"
    private val app by lazy { AppHarness(dataFile) }

    @After
    fun stop() = app.stop()

    /** Jan signs in and opens the costs of his nth contract card on the dashboard. */
    private fun costs(nth: Int = 0) {
        app.signIn()
        val recycler = app.view<RecyclerView>(R.id.recycler)
        // Finds the card by item view type in the adapter's list rather than by its holder, so nth
        // counts only CONTRACT items: nth = 1 is the second contract card.
        val position = (recycler.adapter as DashboardAdapter).items.withIndex().filter { it.value.viewType == ListItem.CONTRACT }[nth].index
        recycler.scrollToPosition(position)
        app.idle(2)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.btnCosts).performClick()
        app.idle()
    }

    /**
     * Matches substrings after turning non-breaking spaces into plain ones, so an amount shown as
     * 15 890 with a non-breaking group separator still matches.
     */
    private fun shown(text: String, view: View = app.main.window.decorView) =
        assertTrue(app.texts(view).toString(), app.texts(view).any { text in it.replace('\u00A0', ' ') })

    @Test
    fun costsOverviewShowsTheBillingBalanceAndOffersTheDepositChange() {
        costs()
        assertTrue("${app.screen}", app.screen is CostsFragment)
        shown("15 890")
        app.click(R.id.button_deposit)
        assertTrue("${app.screen}", app.screen is ChangeDepositFragment)
    }

    @Test
    fun depositChangeLockedByTheServerShowsItsMessage() {
        costs(1)
        app.click(R.id.button_deposit)
        shown("Zálohy nelze měnit během vyúčtování", ShadowDialog.getLatestDialog().window!!.decorView)
    }

    @Test
    fun moreCostDetailsLeadToThePaymentHistory() {
        costs()
        app.click(R.id.btnMore)
        assertTrue("${app.screen}", app.screen is CostsMoreInfoFragment)
        app.click(R.id.btnDeposits)
        assertTrue("${app.screen}", app.screen is PaymentHistoryFragment)
        shown("14 210")
        shown("2280")
    }

    @Test
    fun balanceOfAContractShowsAfterOneWithoutABalance() {
        // Copies the stub data with one contract's BetwrtTotal set to zero. This must happen
        // before costs(1), which is the first use of the lazy harness and so reads this path.
        dataFile = File.createTempFile("data", ".json").apply {
            writeText(File(dataFile).readText().replace("\"BetwrtTotal\":\"17320.00\"", "\"BetwrtTotal\":\"0.00\""))
        }.path
        costs(1)
        assertFalse(app.view<View>(R.id.billingContainer).isShown)
        app.click(R.id.containerIdentity)
        // The contract switcher is a popup, so its list is taken from the latest popup window
        // rather than from the activity's views.
        val contracts = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        app.idle(2)
        contracts.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        app.idle()
        assertTrue(app.view<View>(R.id.txtBillingValue).isShown)
        shown("15 890")
    }
}
