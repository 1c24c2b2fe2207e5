/*
 * Checks the dashboard for customers, non-customers and local supply points, and the flows it
 * starts: contract cards, payment status, call-back ads, notifications, and CSV export and import
 * of local readings. Rows are found by item view type in the adapter's items, scrolled into view,
 * and their views used directly. Popup menus are driven through the ListView found in the latest
 * popup window. The harness is lazy, so a test can swap dataFile for an edited copy before the
 * first use of app. Local supply points are saved before sign-in, so the dashboard lists them.
 */
package cz.mitabex.innosvet.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.DashboardAdapter
import app.datastore.SharedPrefsDataStore
import app.datastore.SharedPrefsDataStore.Key
import app.items.ListItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.billing.DunsFragment
import cz.mitabex.innosvet.fragment.billing.InvoicesFragment
import cz.mitabex.innosvet.fragment.consumption.LocalConsumptionFragment
import cz.mitabex.innosvet.fragment.contract.CommodityContractFragment
import cz.mitabex.innosvet.fragment.contract.NonCommodityContractFragment
import cz.mitabex.innosvet.fragment.messages.MessageDetailFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    private var dataFile = "stubs/backend/data.json"
    private val app by lazy { AppHarness(dataFile) }

    @After
    fun stop() = app.stop()

    /** Petra (no contracts) with one local electricity supply point, as AddLocalAccountFragment saves it. */
    private fun signInWithLocalPoint(): SupplyPoint {
        // contractId holds the account's e-mail, not a contract number. The point is saved before
        // sign-in so that the dashboard built at sign-in lists it.
        val point = SupplyPoint().apply { contractId = "petra.svobodova@example.cz"; name = "Chata"; type = 0; isHasNT = true; save() }
        app.signIn("petra.svobodova@example.cz", "Heslo5678")
        return point
    }

    private val recycler get() = app.view<RecyclerView>(R.id.recycler)
    private val items get() = (recycler.adapter as DashboardAdapter).items
    /**
     * Drains the queue of started activities until it returns null and keeps the last one; throws
     * NoSuchElementException if nothing was started.
     */
    private fun lastStarted() = generateSequence { shadowOf(app.main).nextStartedActivity }.last()
    private fun dialogTexts() = app.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    private fun row(type: Int, nth: Int = 0): View {
        // nth counts only items of the given view type. The row is scrolled in and idled because a
        // holder exists only for laid-out positions.
        val position = items.withIndex().filter { it.value.viewType == type }[nth].index
        recycler.scrollToPosition(position)
        app.idle(2)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens the local supply point card's menu and picks an item, as the user does. */
    private fun localMenu(itemId: Int) {
        row(ListItem.COMMODITY_CONTRACT).findViewById<View>(R.id.imgMenu).performClick()
        app.idle(2)
        // The popup menu is not in the activity's view tree, so the list is searched for in the
        // latest popup window's content view.
        val list = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // Picks by menu item id rather than position, so a reordered menu still clicks the wanted
        // item.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).itemId == itemId }
        list.performItemClick(null, position, 0)
        app.idle()
    }

    /** Jan starts the app from a message notification and logs in. */
    private fun openMessageNotification(messageId: String) {
        // The app starts with the extras a message notification carries, and the user then logs in
        // and continues.
        app.skipOnboarding().launch(bundleOf("type" to "message", "messageId" to messageId))
        app.login("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnContinue)
    }

    private fun listIn(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun customerOverviewHasElectricityGasAndServiceSections() {
        app.signIn()
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        // The three contracts appear in stub order, and the status row is the first item.
        assertEquals(listOf("2000123", "2000124", "2000125"), items.filterIsInstance<Contract>().map { it.CONTRACT_ID })
        assertEquals(ListItem.STATUS, items[0].viewType)
        assertEquals(listOf(R.drawable.ic_el, R.drawable.ic_gas, R.drawable.ic_nocomodity),
            items.filterIsInstance<dashboard.holder.IconViewHolder.IconView4>().map { it.iconRes })
        assertTrue(items.any { it.viewType == ListItem.ALL_SERVICES })
        assertTrue(app.view<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.action_documents).isEnabled)
        // Sign-in must leave a non-empty GUID in shared preferences.
        assertTrue(SharedPrefsDataStore(app.main).getValue(Key.GUID).isNotEmpty())
        assertTrue(app.texts(row(ListItem.CONTRACT)).toString(), app.texts(row(ListItem.CONTRACT)).contains("Byt Praha"))
    }

    @Test
    fun nonCustomerOverviewOffersAccountsAndBothCommodities() {
        app.signIn("petra.svobodova@example.cz", "Heslo5678")
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        // Banner header rows are filtered out, so only the order of the other six leading rows is
        // compared.
        assertEquals(listOf(ListItem.ADD_ACCOUNT, ListItem.ADD_LOCAL_ACCOUNT, ListItem.DASH_ICON, ListItem.DASH_AD, ListItem.DASH_ICON, ListItem.DASH_AD),
            items.map { it.viewType }.filter { it != ListItem.DASH_BANNER_HEADER }.take(6))
        assertTrue(app.main.viewModel.selectedIdentity.value!!.isTypeTwo)
    }

    @Test
    fun bannerOpensItsLinkAndUnreadMessagesShowOnTheBadge() {
        app.signIn()
        val badge = app.view<BottomNavigationView>(R.id.bottomNavigation).getBadge(R.id.action_messages)!!
        assertEquals(2, badge.number)
        // The banner header sits right after the status row, at index 1.
        assertEquals(ListItem.DASH_BANNER_HEADER, items[1].viewType)
        row(ListItem.DASH_BANNER).performClick()
        assertTrue(lastStarted().data.toString().endsWith("nabidka/senzor.pdf"))
    }

    @Test
    fun paymentStatusRowOpensDunningWhenAContractIsInDunning() {
        app.signIn()
        // The stub data puts a contract in dunning, so the status row shows the payment error and
        // opens the dunning screen.
        assertTrue(app.texts(row(ListItem.STATUS)).toString(), app.texts(row(ListItem.STATUS)).contains(app.main.getString(R.string.page_dashboard_payment_error)))
        row(ListItem.STATUS).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is DunsFragment)
    }

    @Test
    fun paymentStatusRowScrollsToTheFirstBillingWarningWithoutDunning() {
        // Copies the stub data with every XMAHN flag set to false, so no contract is in dunning
        // and the status row must scroll instead. This is done before signIn because the lazy
        // harness reads dataFile on first use.
        dataFile = File.createTempFile("data", ".json").apply { writeText(File(dataFile).readText().replace("\"XMAHN\":true", "\"XMAHN\":false")) }.path
        app.signIn()
        // The expected position is that of the first Contract with either warning flag set; the !!
        // requires both flags on every contract.
        val warned = items.indexOfFirst { it is Contract && (it.X_BILL_FAEL!! || it.X_BBP_FAEL!!) }
        row(ListItem.STATUS).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        // The warned contract must end up as the first visible row of the list.
        assertEquals(warned, (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun contractCardsOpenTheirScreens() {
        app.signIn()
        // nth = 1 opens the second contract card, and the view model's selected contract must
        // follow the tapped card.
        row(ListItem.CONTRACT, 1).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is CommodityContractFragment)
        assertEquals("2000124", app.main.viewModel.selectedContract.value!!.CONTRACT_ID)
        app.main.onBackPressed()
        app.idle()
        row(ListItem.CONTRACT_NON_COMMODITY).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is NonCommodityContractFragment)
        app.main.onBackPressed()
        app.idle()
        // The billing button on the first card also selects that card's contract, replacing the
        // one selected earlier.
        row(ListItem.CONTRACT).findViewById<View>(R.id.btnBilling).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is InvoicesFragment)
        assertEquals("2000123", app.main.viewModel.selectedContract.value!!.CONTRACT_ID)
    }

    @Test
    fun callMeBackOffersTheMissingCommodity() {
        app.signIn("eva.dvorakova@example.cz", "Heslo9012")
        // Switches identity directly in the view model, after which the dashboard must show only
        // that identity's single contract.
        app.main.viewModel.selectedIdentity.value = app.main.viewModel.identities!!.first { it.identityId == "ID1000790" }
        app.idle()
        assertEquals(listOf("2000790"), items.filterIsInstance<Contract>().map { it.CONTRACT_ID })
        val ad = row(ListItem.DASH_AD).findViewById<View>(R.id.btnAction)
        ad.performClick()
        app.idle()
        assertTrue(dialogTexts().contains(app.main.getString(R.string.common_callMeBack_success)))
        // After a successful request, the ad's button stays disabled.
        assertFalse(ad.isEnabled)
    }

    @Test
    fun callMeBackWithoutContractOpensTheProductPage() {
        app.signIn("petra.svobodova@example.cz", "Heslo5678")
        row(ListItem.DASH_AD).findViewById<View>(R.id.btnAction).performClick()
        // Without a contract, the ad starts a view intent for a product page instead of ordering a
        // call back.
        assertEquals("https://www.utility.example/plyn/optimal/", lastStarted().data.toString())
    }

    @Test
    fun localSupplyPointCardOpensItsConsumption() {
        signInWithLocalPoint()
        assertTrue(app.main.viewModel.selectedIdentity.value!!.isTypeOne)
        assertTrue(app.texts(row(ListItem.COMMODITY_CONTRACT)).contains("Chata"))
        row(ListItem.COMMODITY_CONTRACT).findViewById<View>(R.id.btnDetail).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is LocalConsumptionFragment)
    }

    @Test
    fun localReadingsAreExportedAsCsv() {
        // Mounted external storage gives externalCacheDir a location for the export.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val point = signInWithLocalPoint()
        Reading(point).apply { date = 1673344800000; value = 1200f; save() }
        localMenu(R.id.export)
        // Without the write permission, the first export writes nothing; the second, after the
        // grant, writes the CSV.
        assertFalse(File(app.main.externalCacheDir, "Odecty_Chata.csv").exists())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        localMenu(R.id.export)
        // The CSV has a header and one semicolon-separated row per reading: the saved timestamp as
        // a day-first date, type Z, the float 1200 written without decimals, and tariff VT.
        assertEquals("Datum odectu;Typ odectu;Stav v kWh;Tarif\n10.01.2023;Z;1200;VT\n", File(app.main.externalCacheDir, "Odecty_Chata.csv").readText())
        // The file is handed on through a chooser intent, which is searched for among all
        // activities started.
        assertTrue(generateSequence { shadowOf(app.main).nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER })
    }

    @Test
    fun readingsImportFromCsvOnlyWhenTheWholeFileReads() {
        val point = signInWithLocalPoint()
        Reading(point).apply { date = 1673344800000; value = 1200f; save() }
        val file = File.createTempFile("odecty", ".csv")
        // Writes the text to the same temp file, picks Import from the menu, and answers the
        // document picker with that file's URI as a successful result.
        fun import(text: String) {
            file.writeText(text)
            localMenu(R.id.importdata)
            val picker = shadowOf(app.main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(app.main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            app.idle()
        }
        import("Datum odectu;Typ odectu;Stav v kWh;Tarif\n10.01.2023;Z;nic;VT\n")
        assertTrue(dialogTexts().contains(app.main.getString(R.string.export_error)))
        assertEquals(listOf(1200f), Reading.getForSupplyPoint(point).map { it.value })
        import("Datum odectu;Typ odectu;Stav v kWh;Tarif\n10.02.2023;Z;1300;VT\n10.03.2023;Z;1400;VT\n")
        assertTrue(dialogTexts().contains(app.main.getString(R.string.export_success)))
        assertEquals(listOf(1300f, 1400f), Reading.getForSupplyPoint(point).map { it.value })
    }

    @Test
    fun localSupplyPointIsRenamedButNeverToAnEmptyName() {
        val point = signInWithLocalPoint()
        localMenu(R.id.rename)
        val dialog = ShadowDialog.getLatestDialog()
        // An empty name shows a prompt and leaves the rename dialog open; the name is saved only
        // once a non-empty one is confirmed.
        dialog.findViewById<EditText>(R.id.etTitle).setText("")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertTrue(dialogTexts().contains(app.main.getString(R.string.zadejte_nazev_om)))
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.etTitle).setText("Chalupa")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        app.idle()
        // The new name is checked both in the database and on the dashboard card.
        assertEquals("Chalupa", SupplyPoint.findById(SupplyPoint::class.java, point.id).name)
        assertTrue(app.texts(row(ListItem.COMMODITY_CONTRACT)).contains("Chalupa"))
    }

    @Test
    fun messageNotificationOpensTheMessage() {
        openMessageNotification("N2")
        assertTrue("${app.screen}", app.screen is MessageDetailFragment)
        assertTrue(app.texts().toString(), app.texts().contains("Odečet plynu"))
    }

    @Test
    fun notificationOfAMessageNoLongerPublishedLeavesTheDashboard() {
        // N9 leads to no message screen, so the app stays on the dashboard and the unread count
        // stays at 2.
        openMessageNotification("N9")
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        assertEquals(2, app.view<BottomNavigationView>(R.id.bottomNavigation).getBadge(R.id.action_messages)?.number)
    }
}
