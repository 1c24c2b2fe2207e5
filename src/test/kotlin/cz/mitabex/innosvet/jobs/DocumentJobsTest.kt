/*
 * Robolectric tests drive the app through the harness the way a signed-in customer would, covering
 * the document lists, messages, the more menu, contacts, PDF downloads, services and invoice
 * delivery. JUnit creates a new test object for each test, so every test gets its own harness, and
 * stop runs after each one. Most tests begin with openTab, which signs in and selects a bottom
 * navigation item. They then click through screens and assert on the current screen, the visible
 * texts, started intents, dialogs and the requests the backend received. The helpers eventually,
 * openedPdf and row wait for asynchronous results or scroll lists so that the views a test checks
 * exist.
 */
package cz.mitabex.innosvet.jobs

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.datastore.SharedPrefsDataStore
import app.helpers.PdfShareHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.DocumentsFragment
import cz.mitabex.innosvet.fragment.DocumentsMenuFragment
import cz.mitabex.innosvet.fragment.DocumentsOtherFragment
import cz.mitabex.innosvet.fragment.PaymentDocumentsFragment
import cz.mitabex.innosvet.fragment.billing.InvoiceDetailFragment
import cz.mitabex.innosvet.fragment.elko.ConfirmElkoChangedFragment
import cz.mitabex.innosvet.fragment.elko.ElkoFragment
import cz.mitabex.innosvet.fragment.elko.ElkoSetupFragment
import cz.mitabex.innosvet.fragment.elko.ElkoTipFragment
import cz.mitabex.innosvet.fragment.help.AboutFragment
import cz.mitabex.innosvet.fragment.help.ContactsFragment
import cz.mitabex.innosvet.fragment.help.HelpDetailFragment
import cz.mitabex.innosvet.fragment.help.HelpFragment
import cz.mitabex.innosvet.fragment.messages.MessageDetailFragment
import cz.mitabex.innosvet.fragment.messages.MessagesFragment
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingFragment
import cz.mitabex.innosvet.fragment.services.ServicesFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer
import okio.source
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class DocumentJobsTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    /**
     * A getter, so every read returns the application of the current Robolectric environment.
     */
    private val application get() = RuntimeEnvironment.getApplication()

    private fun string(id: Int) = app.main.getString(id)

    /**
     * Robolectric's nextStartedActivity removes the intent it returns from the shadow's queue.
     * Each call therefore yields the next activity the main activity started, and null once all
     * have been consumed, which lets a test check one click at a time.
     */
    private fun started(): Intent? = shadowOf(app.main).nextStartedActivity

    /** Signs in and opens a bottom tab. */
    private fun openTab(item: Int, email: String = "jan.novak@example.cz", password: String = "Heslo1234") {
        app.signIn(email, password)
        // Setting selectedItemId runs the same selection listener as a tap on the item, so after
        // idling the tab's screen is shown.
        app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        app.idle()
    }

    /** Opens a documents menu entry with storage available, as the PDF download needs it. */
    private fun documents(button: Int) {
        openTab(R.id.action_documents)
        // Storage is mounted and the write permission granted before the click, so the PDF
        // download starts without asking for permission. operatorTermsAskForStorageThenOpenAsPdf
        // covers the case where the permission is still missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.click(button)
    }

    private fun more(button: Int) {
        openTab(R.id.action_more)
        app.click(button)
    }

    /** Idles until the value arrives (a download, a started screen), for at most about three seconds. */
    private fun <T> eventually(value: () -> T?): T? {
        // Checks the value up to 60 times with an idle between checks, then once more after the
        // last idle, for at most 61 checks. The first non-null value ends the wait at once, and
        // null means the value never arrived.
        repeat(60) { value()?.let { return it }; app.idle(2) }
        return value()
    }

    /** The file name of the PDF the app handed to a viewer. */
    private fun openedPdf(): String? = eventually { started()?.takeIf { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" }?.data?.lastPathSegment }

    /**
     * A depth-first search of the view tree that returns the first ListView it finds, or null when
     * there is none. It reaches the list inside a popup window whose layout has no id to look up.
     */
    private fun listIn(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    /** The list row showing the text, scrolled into view. */
    private fun row(list: Int, text: String): View {
        val recycler = app.view<RecyclerView>(list)
        // A RecyclerView binds only rows near the visible area, so
        // findViewHolderForAdapterPosition returns null for off-screen positions. Each position is
        // therefore scrolled to and laid out before it is checked. firstNotNullOf throws
        // NoSuchElementException when no row shows the text, which fails the test.
        return (0 until recycler.adapter!!.itemCount).firstNotNullOf { position ->
            recycler.scrollToPosition(position)
            app.idle(2)
            recycler.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { text in app.texts(it) }
        }
    }

    @Test
    fun documentsMenuOffersEveryKindToACustomerWithBothContractKinds() {
        openTab(R.id.action_documents)
        assertTrue("${app.screen}", app.screen is DocumentsMenuFragment)
        for (button in listOf(R.id.btnEnergy, R.id.btnServices, R.id.btnOther, R.id.btnPayments))
            // isShown also requires every ancestor to be visible, so a button hidden through its
            // container fails as well.
            assertTrue(app.view<View>(button).run { isShown && isEnabled })
    }

    @Test
    fun contractDocumentsShowTheContractsOwnAndOpenAsPdf() {
        documents(R.id.btnEnergy)
        assertTrue("${app.screen}", app.screen is DocumentsFragment)
        // texts().toString() serves as the failure message, so a failing assertion prints every
        // text on the screen.
        assertTrue(app.texts().toString(), "Smlouva o dodávce elektřiny" in app.texts())
        assertFalse("Obchodní podmínky asistence" in app.texts())
        app.click(R.id.btnShowContract)
        assertEquals("SRI_SRI0003.pdf", openedPdf())
        // Back returns to the documents menu, where the services button lists only the service
        // contract's documents.
        app.main.onBackPressed()
        app.idle()
        app.click(R.id.btnServices)
        assertTrue(app.texts().toString(), "Obchodní podmínky asistence" in app.texts())
        assertFalse("Smlouva o dodávce elektřiny" in app.texts())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun backFromContractDocumentsAfterSwitchingTabsReturnsToTheMenu() {
        documents(R.id.btnEnergy)
        // getTabAt returns null past the tab count, so !! fails the test if the second tab is
        // missing.
        app.view<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        app.idle()
        app.main.onBackPressed()
        app.idle()
        assertTrue("${app.screen}", app.screen is DocumentsMenuFragment)
    }

    @Test
    fun otherDocumentsFilterByTypeTextAndAPeriodThatNeedsAStart() {
        documents(R.id.btnOther)
        assertTrue("${app.screen}", app.screen is DocumentsOtherFragment)
        val both = listOf("Dodatek ke smlouvě plyn", "Plná moc")
        assertTrue(app.texts().toString(), app.texts().containsAll(both))
        // Each type icon keeps only documents of its type: the gas icon shows only the first
        // document, the other-type icon only the second.
        app.click(R.id.imgGas)
        assertEquals(listOf(true, false), both.map { it in app.texts() })
        app.click(R.id.imgOther)
        assertEquals(listOf(false, true), both.map { it in app.texts() })
        // The type filter is reset first so that only the text search narrows the list. The
        // lowercase "plná" still matches "Plná moc".
        app.click(R.id.txtResetFilter)
        app.type(R.id.txtSearch, "plná")
        assertEquals(listOf(false, true), both.map { it in app.texts() })
        app.click(R.id.txtResetFilter)
        app.click(R.id.filterPeriod)
        // filterPopup is non-null only after the period filter has been opened, and its content
        // view stays the same popup for the clicks that follow.
        val popup = (app.screen as DocumentsOtherFragment).filterPopup!!.contentView
        // Confirming with no start date leaves the list unfiltered, as both documents still show.
        popup.findViewById<View>(R.id.btnConfirm).performClick()
        app.idle()
        assertTrue(app.texts().containsAll(both))
        // Opens the start-date picker. The latest dialog from ShadowDialog is then given a date
        // and confirmed with its positive button.
        popup.findViewById<View>(R.id.layoutDateFrom).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 0, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        app.idle()
        popup.findViewById<View>(R.id.btnConfirm).performClick()
        app.idle()
        // With a start date set, only the first document falls inside the period.
        assertEquals(listOf(true, false), both.map { it in app.texts() })
        // The first row of the filtered container is the remaining document, and it opens as a
        // PDF.
        app.view<ViewGroup>(R.id.itemsContainer).getChildAt(0).performClick()
        app.idle()
        assertEquals("SRI_SRI0005.pdf", openedPdf())
    }

    @Test
    fun otherDocumentsOpenForACustomerWithOnlyAServiceContract() {
        openTab(R.id.action_documents)
        // Removes every commodity contract from the view model before the menu is used. The
        // customer is left with only service contracts, and other documents must still open.
        app.main.viewModel.setContracts(app.main.viewModel.contracts!!.filterNot { it.isCommodity() })
        app.click(R.id.btnOther)
        assertTrue("${app.screen}", app.screen is DocumentsOtherFragment)
        assertTrue(app.texts().toString(), "Plná moc" in app.texts())
    }

    @Test
    fun paymentDocumentsSplitIntoTabsFilterByTypeAndLeadToTheirDetail() {
        documents(R.id.btnPayments)
        assertTrue("${app.screen}", app.screen is PaymentDocumentsFragment)
        val tabs = app.view<TabLayout>(R.id.tabs)
        // Exactly two tabs: the first holds the electricity bill, the second the gas payment
        // calendar.
        assertEquals(2, tabs.tabCount)
        val docs = listOf("Vyúčtování elektřiny 2025", "Platební kalendář plyn")
        assertEquals(listOf(true, false), docs.map { it in app.texts() })
        tabs.getTabAt(1)!!.select()
        app.idle()
        assertEquals(listOf(false, true), docs.map { it in app.texts() })
        // Filtering the second tab by electricity leaves nothing, so the empty label shows. txtAll
        // clears the filter again.
        app.click(R.id.imgEl)
        assertTrue(app.view<View>(R.id.txtEmpty).isShown)
        app.click(R.id.txtAll)
        tabs.getTabAt(0)!!.select()
        app.idle()
        // The first row of the first tab is the electricity bill. Its title opens the PDF, and its
        // menu button opens a popup menu.
        val row = app.view<ViewGroup>(R.id.itemsContainer).getChildAt(0)
        row.findViewById<View>(R.id.txtTitle).performClick()
        app.idle()
        assertEquals("SRI_SRI0001.pdf", openedPdf())
        row.findViewById<View>(R.id.btnMenu).performClick()
        app.idle()
        // latestPopupWindow is the menu the row's button opened, and listIn digs out its ListView.
        val menu = listIn(shadowOf(application).latestPopupWindow.contentView)!!
        // Finds the adapter position of the item with the invoices id instead of using a fixed
        // index, then clicks it the way a user would.
        menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).itemId == R.id.invoices }, 0)
        app.idle()
        assertTrue("${app.screen}", app.screen is InvoiceDetailFragment)
        // eventually returns the texts only once they contain the payment method label, so a
        // non-null result means the detail has loaded it.
        assertTrue(app.texts().toString(), eventually { app.texts().takeIf { "Převodem" in it } } != null)
    }

    @Test
    fun paymentDocumentsOfTwoContractsAtOnePlaceAreListedOnce() {
        documents(R.id.btnPayments)
        // Destructuring takes the first two commodity contracts as electricity and gas, in that
        // order, and throws if there are fewer than two.
        val (electricity, gas) = app.main.viewModel.contracts!!.filter { it.isCommodity() }
        gas.VSTELLE = electricity.VSTELLE // gas supplied at the electricity's consumption place
        // The place picker lists consumption places in a popup. Clicking the first address filters
        // the documents to that place.
        app.click(R.id.btnOms)
        val places = shadowOf(application).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        app.idle(2)
        places.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.txtAddress).performClick()
        app.idle()
        // Both contracts now share the place, yet the bill is listed only once.
        assertEquals(1, app.texts().count { it == "Vyúčtování elektřiny 2025" })
    }

    @Test
    fun messagesListTheCustomersValidMessages() {
        openTab(R.id.action_messages)
        assertTrue("${app.screen}", app.screen is MessagesFragment)
        // Only the customer's valid messages are listed, so the excluded one must not appear.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Nový zákaznický portál", "Odečet plynu")))
        assertFalse("Staňte se zákazníkem" in app.texts())
    }

    @Test
    fun readingAMessageShowsItsTextAndLowersTheUnreadBadge() {
        openTab(R.id.action_messages)
        val navigation = app.view<BottomNavigationView>(R.id.bottomNavigation)
        // getBadge returns null when the item has no badge, so !! fails the test if it is missing.
        // Two messages are unread before reading.
        assertEquals(2, navigation.getBadge(R.id.action_messages)!!.number)
        row(R.id.recyclerView, "Odečet plynu").performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is MessageDetailFragment)
        assertEquals("Odečet plynu", app.text(R.id.txtTitle))
        assertTrue(shadowOf(app.view<android.webkit.WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("Nahlaste nám stav plynoměru"))
        // Reading one message lowers the count by one, and its id is stored among the read
        // messages in shared preferences.
        assertEquals(1, navigation.getBadge(R.id.action_messages)!!.number)
        assertTrue(SharedPrefsDataStore(application).getValue(SharedPrefsDataStore.Key.READED_MESSAGES).contains("N2"))
    }

    @Test
    fun moreMenuOffersEveryEntryToACustomer() {
        openTab(R.id.action_more)
        for (button in listOf(R.id.btnElfa, R.id.btnServices, R.id.btnChangeContacts, R.id.btnHelp, R.id.btnContacts, R.id.btnAbout, R.id.btnOperatorPdf))
            assertTrue(app.view<View>(button).isShown)
    }

    @Test
    fun moreMenuHidesContractEntriesFromAUserWithoutContracts() {
        openTab(R.id.action_more, "petra.svobodova@example.cz", "Heslo5678")
        // A user without contracts loses the three contract entries but keeps help, contacts and
        // about.
        for (button in listOf(R.id.btnElfa, R.id.btnServices, R.id.btnChangeContacts)) assertFalse(app.view<View>(button).isShown)
        for (button in listOf(R.id.btnHelp, R.id.btnContacts, R.id.btnAbout)) assertTrue(app.view<View>(button).isShown)
    }

    @Test
    fun helpListsItsTopicsAndTheSensorTopicLinksToTheShop() {
        more(R.id.btnHelp)
        assertTrue("${app.screen}", app.screen is HelpFragment)
        assertEquals(12, app.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        row(R.id.recyclerView, string(R.string.page_help_sensor_title)).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is HelpDetailFragment)
        assertTrue(app.texts().toString(), app.texts().isNotEmpty())
        app.click(R.id.btnMore)
        // The detail's more button starts a view intent for the shop page.
        assertEquals("https://www.shop.example/senzor-spotreby", started()!!.data.toString())
    }

    @Test
    fun contactsCallMailAndOpenWhatsAppOrTheBrowserInstead() {
        more(R.id.btnContacts)
        assertTrue("${app.screen}", app.screen is ContactsFragment)
        app.click(R.id.contacts_openPhoneButton)
        // The call button starts an intent with a tel URI for the configured number.
        assertEquals("tel:${string(R.string.page_contacts_phoneValue)}", started()!!.data.toString())
        app.click(R.id.contacts_sendEmailButton)
        started()!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:${string(R.string.page_contacts_emailValue)}", it.data.toString())
            assertEquals(string(R.string.page_contacts_email_subject), it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        // By default the shadow records every intent as started, so the app's WhatsApp intent,
        // aimed at its package, appears here.
        app.click(R.id.contacts_openInWhatsAppButton)
        assertEquals("com.whatsapp", started()!!.`package`)
        // checkActivities(true) makes the shadow start only intents that some activity resolves.
        // Unresolved ones throw ActivityNotFoundException, and the app starts nothing.
        shadowOf(application).checkActivities(true)
        app.click(R.id.contacts_openInWhatsAppButton)
        assertEquals(null, started())
        val whatsApp = Uri.parse("https://api.whatsapp.com/send?phone=+420123456789")
        // Registering a browser for the web link lets the fallback resolve, while mail still has
        // no client.
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, whatsApp),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        app.click(R.id.contacts_sendEmailButton)
        // With no client resolving mail, a dialog is shown instead of an intent being started.
        assertEquals(string(R.string.no_email_client), app.dialogMessage())
        app.click(R.id.contacts_openInWhatsAppButton)
        // The fallback opens the web link with no package set, so any browser can take it.
        started()!!.let { assertEquals(whatsApp, it.data); assertEquals(null, it.`package`) }
    }

    @Test
    fun aboutShowsTheVersionAndLeadsToContactsAndTheWalkthrough() {
        more(R.id.btnAbout)
        assertTrue("${app.screen}", app.screen is AboutFragment)
        assertTrue(app.text(R.id.about_appVersion), app.text(R.id.about_appVersion).contains("2.2.9"))
        // This button opens the contacts screen, and back returns to about.
        app.click(R.id.about_backButton)
        assertTrue("${app.screen}", app.screen is ContactsFragment)
        app.main.onBackPressed()
        app.idle()
        app.click(R.id.about_walktroughButton)
        assertTrue("${app.screen}", app.screen is OnBoardingFragment)
    }

    @Test
    fun operatorTermsAskForStorageThenOpenAsPdf() {
        openTab(R.id.action_more)
        // Storage is mounted but the permission is not yet granted, so the first click only
        // requests it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        app.click(R.id.btnOperatorPdf)
        assertTrue(shadowOf(app.main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.click(R.id.btnOperatorPdf)
        // After the grant, the second click downloads the file and opens it as a PDF.
        assertTrue(openedPdf()!!.endsWith(".pdf"))
    }

    @Test
    fun pdfDownloadThatBreaksOffIsReportedInsteadOfOpened() {
        openTab(R.id.action_more)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        var sent = 0
        // The stream returns 1000 bytes and then throws on every further read. The body claims
        // 5000 bytes, so the download breaks off part-way.
        val breaking = object : InputStream() { override fun read() = if (sent++ < 1000) '%'.code else throw IOException("connection reset") }
        // Calls the helper directly with this body instead of going through a screen.
        PdfShareHelper(app.main).downloadAndOpenPdf(breaking.source().buffer().asResponseBody("application/pdf".toMediaType(), 5000))
        // generateSequence stops at the first null, so this drains every started intent and checks
        // that none of them views a PDF.
        assertTrue(generateSequence { started() }.none { it.type == "application/pdf" })
        assertEquals(string(R.string.error_no_connectivity), app.dialogMessage())
    }

    @Test
    fun servicesShowWhatTheCustomerHasAndOrderACallBackWithACountdown() {
        more(R.id.btnServices)
        assertTrue("${app.screen}", app.screen is ServicesFragment)
        // The service the customer already has shows a check mark and no action button.
        val assistance = row(R.id.recyclerView, "Asistence Plus")
        assertTrue(assistance.findViewById<View>(R.id.imgOk).isShown)
        assertFalse(assistance.findViewById<View>(R.id.btnAction).isShown)
        val sensor = row(R.id.recyclerView, "Senzor spotřeby")
        val order = sensor.findViewById<TextView>(R.id.btnAction)
        assertEquals("Objednat", order.text.toString())
        // Ordering the sensor shows the success dialog, sends a request to the activity path and
        // disables the button.
        order.performClick()
        app.idle()
        assertEquals(string(R.string.common_callMeBack_success), app.dialogMessage())
        assertTrue(app.backend("sap/ActivitySet").contains("CMBAPPZP"))
        assertFalse(order.isEnabled)
        // The subtitle opens the sensor's PDF page.
        sensor.findViewById<View>(R.id.txtSubTitle).performClick()
        assertTrue(started()!!.data.toString().endsWith("sluzby/senzor.pdf"))
    }

    @Test
    fun invoiceDeliveryChangesToTheAppOnlyWithTermsAcceptedAndConfirmed() {
        more(R.id.btnElfa)
        assertTrue("${app.screen}", app.screen is ElkoFragment)
        // The screen lists the place, the commodity and the e-mail address, and the current
        // delivery is by e-mail.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Byt Praha", "Plyn", "jan.novak@example.cz")))
        assertEquals(string(R.string.page_elko_sendingMethod_email), app.text(R.id.txtDelivery))
        assertTrue(app.view<View>(R.id.elfaContainer).isShown)
        app.click(R.id.btn_setup)
        assertTrue("${app.screen}", app.screen is ElkoSetupFragment)
        app.click(R.id.btnInnosvet)
        // After choosing in-app delivery, continue stays disabled until the terms box is ticked,
        // and a click on it shows the terms error dialog.
        assertFalse(app.view<View>(R.id.btnContinue).isEnabled)
        app.click(R.id.btnContinue)
        assertEquals(string(R.string.page_signup_error_agreeWithTerms), app.dialogMessage())
        app.click(R.id.imgCheck)
        assertTrue(app.view<View>(R.id.btnContinue).isEnabled)
        // Continuing asks for confirmation in an alert, and its positive button confirms.
        app.click(R.id.btnContinue)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is ConfirmElkoChangedFragment)
        assertEquals(string(R.string.page_elko_sendingMethod_innosvet), app.text(R.id.txtType))
        // The marketing request must carry the partner number with the delivery field set to the
        // value checked here.
        assertTrue(app.backend("sap/MarketingSet").contains("{\"PARTNER\":\"1000123\",\"Z028\":\"I\""))
        app.click(R.id.button_continue)
        assertTrue("${app.screen}", app.screen is DashboardFragment)
    }

    @Test
    fun eInvoicingTipAfterAddingAnAccountLeadsToDeliveryAndBackToTheDashboard() {
        app.signIn()
        // The identity menu item opens a popup that holds the accounts entry.
        app.main.onOptionsItemSelected(RoboMenuItem(R.id.action_identity))
        app.idle()
        shadowOf(application).latestPopupWindow.contentView.findViewById<View>(R.id.btnAccounts).performClick()
        app.idle()
        app.click(R.id.btnAdd)
        // Adds a second account by its number and confirms it with the code the harness reports as
        // sent. Starting then shows the e-invoicing tip.
        app.type(R.id.txtInput, "1000456")
        app.click(R.id.submitButton)
        app.type(R.id.txtCode, app.sentCode())
        app.click(R.id.btnNext)
        app.click(R.id.btnStart)
        assertTrue("${app.screen}", app.screen is ElkoTipFragment)
        // Confirming the tip opens invoice delivery, and back goes to the dashboard, not to the
        // tip.
        app.click(R.id.elkoTip_confirmButton)
        assertTrue("${app.screen}", app.screen is ElkoFragment)
        app.main.onBackPressed()
        app.idle()
        assertTrue("${app.screen}", app.screen is DashboardFragment)
    }
}
