/*
 * Drives the app's billing screens end to end under Robolectric. Each test signs in through
 * AppHarness and opens an entry of the payment menu or the documents menu. It then clicks rows,
 * buttons, tabs and menu items and asserts which fragment is on top and which texts, dialogs or
 * viewer intents appear. All helpers share one harness, created lazily from dataFile, so a test
 * that rewrites backend data through data must do it before any other step touches app. clickRow
 * drives lists, openedPdf catches PDFs by polling started activities, and payInWebView plays the
 * gateway by posting to the page and then handing the close URL to the WebView.
 */
package cz.mitabex.innosvet.jobs

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.PaymentMenuFragment
import cz.mitabex.innosvet.fragment.billing.ChangeDepositConfirmFragment
import cz.mitabex.innosvet.fragment.billing.ChangeDepositFragment
import cz.mitabex.innosvet.fragment.billing.DepositChangedFragment
import cz.mitabex.innosvet.fragment.billing.DepositDetailFragment
import cz.mitabex.innosvet.fragment.billing.DepositsFragment
import cz.mitabex.innosvet.fragment.billing.DunDetailFragment
import cz.mitabex.innosvet.fragment.billing.DunsFragment
import cz.mitabex.innosvet.fragment.billing.InvoiceDetailFragment
import cz.mitabex.innosvet.fragment.billing.InvoicesFragment
import cz.mitabex.innosvet.fragment.billing.OtherDocumentsFragment
import cz.mitabex.innosvet.fragment.billing.OtherPaymentDetailFragment
import cz.mitabex.innosvet.fragment.billing.OtherPaymentsFragment
import cz.mitabex.innosvet.fragment.billing.PayUFragment
import cz.mitabex.innosvet.fragment.billing.PaymentAgreementDetailFragment
import cz.mitabex.innosvet.fragment.billing.PaymentAgreementItemDetailFragment
import cz.mitabex.innosvet.fragment.billing.PaymentAgreementsFragment
import cz.mitabex.innosvet.fragment.billing.PaymentDataFragment
import cz.mitabex.innosvet.fragment.billing.ReceivedPaymentsFragment
import com.google.android.material.tabs.TabLayout
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    /**
     * Path of the JSON the harness serves. data replaces it with the path of a rewritten temporary
     * copy.
     */
    private var dataFile = "stubs/backend/data.json"
    /**
     * Lazy, so dataFile is read at first use. A data call made after that no longer changes the
     * running harness.
     */
    private val app by lazy { AppHarness(dataFile) }

    /**
     * Stops the harness after every test. Because this reads app, it also creates the harness if
     * the test never did.
     */
    @After
    fun stop() = app.stop()

    /** Jan signs in and opens the payments tab, then the given entry. */
    private fun payments(entry: Int? = null) {
        // Signs in first; every navigation below assumes the dashboard with its bottom navigation
        // is showing.
        app.signIn()
        // Setting the selected item switches to the payment menu. idle lets the fragment
        // transaction run before any view is looked up.
        app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.action_payment
        app.idle()
        // Storage is mounted and write permission granted after navigating but before the entry is
        // clicked, so every screen opened from the entry finds both already in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Without an entry the test stays on the payment menu itself.
        entry?.let { app.click(it) }
    }

    /** Jan opens the payment documents and picks the entry from the first document's menu (after the step, if given), then waits for the screen's lookup. */
    private fun documentMenu(entry: Int, step: () -> Unit = {}) {
        app.signIn()
        app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.action_documents
        app.idle()
        // The documents screen lists payment documents in itemsContainer, and the first child
        // carries the menu button pressed below.
        app.click(R.id.btnPayments)
        app.view<ViewGroup>(R.id.itemsContainer).getChildAt(0).findViewById<View>(R.id.btnMenu).performClick()
        app.idle()
        // The popup's ListView is searched out of the latest popup window's content view. !! ends
        // the test when the popup holds no list.
        val menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // The step runs while the menu is open but before the pick. Stopping the server here lets
        // the menu appear and makes only the opened screen's own lookup fail.
        step()
        // Picks by menu item id, not position: it scans the adapter for the item whose id equals
        // entry, and first throws when none matches.
        menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == entry }, 0)
        // The opened screen clears the asked-for document once its lookup has answered.
        repeat(60) { if (app.main.viewModel.documentKey == null) return; app.idle(2) }
    }

    /**
     * Depth-first walk that returns the first ListView in the view tree, or null when the tree has
     * none.
     */
    private fun listIn(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    /** The backend stand-in starts from its data with the text replaced. */
    private fun data(text: String, replacement: String) {
        // Reads the current data file, replaces every occurrence of text with replacement and
        // writes the result to a new temp file. This takes effect only if app has not been created
        // yet.
        dataFile = File.createTempFile("data", ".json").apply { writeText(File(dataFile).readText().replace(text, replacement)) }.path
    }

    /**
     * Asserts that the connectivity error string appears in the most recent dialog. It throws when
     * no dialog has been shown at all.
     */
    private fun noConnection() = shown(app.main.getString(R.string.error_no_connectivity), ShadowDialog.getLatestDialog().window!!.decorView)

    /** Clicks the list row at the position (or the given view in it). */
    private fun clickRow(position: Int, button: Int? = null, list: Int = R.id.recyclerView) {
        // Scrolling first makes the RecyclerView bind a holder for the position. The two idle
        // rounds let layout finish; otherwise findViewHolderForAdapterPosition returns null and
        // the !! below ends the test.
        app.view<RecyclerView>(list).scrollToPosition(position)
        app.idle(2)
        val row = app.view<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
        (button?.let { row.findViewById<View>(it) } ?: row).performClick()
        // Lets the click's navigation or download start before the caller asserts.
        app.idle()
    }

    /** The file name of the PDF the app handed to a viewer, once the download has arrived. */
    private fun openedPdf(): String? {
        // Polls up to 60 rounds, idling twice between tries. nextStartedActivity removes each
        // intent it returns, so intents other than a PDF view are dropped while waiting.
        repeat(60) {
            shadowOf(app.main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" }
                ?.let { return it.data?.lastPathSegment }
            app.idle(2)
        }
        // null means no PDF viewer intent arrived within the 60 rounds.
        return null
    }

    /**
     * Non-breaking spaces, as produced by amount formatting, become plain spaces before the
     * substring check, so "1 540" matches. The failure message lists every text found on the view.
     */
    private fun shown(text: String, view: View = app.main.window.decorView) =
        assertTrue(app.texts(view).toString(), app.texts(view).any { text in it.replace('\u00A0', ' ') })

    /** The payment page's button (as the person paying presses it), then the gateway's redirect to the close URL. */
    private fun payInWebView(pay: Boolean = true) {
        val web = app.view<WebView>(R.id.webView)
        // Plays the person paying: posts pay=1 to the URL the WebView last loaded, without
        // following redirects, and expects the page to answer 302.
        if (pay) (URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("pay=1".toByteArray()) }
            assertEquals(302, responseCode)
        }
        // Then hands the close URL to the WebView's URL override as a redirect and expects it to
        // be intercepted. With pay false only this step runs, so the gateway is closed unpaid.
        assertTrue(app.overridesUrl(web, "https://api.provider.example/close?orderId=1", redirect = true))
        app.idle()
    }

    @Test
    fun paymentsMenuOffersEveryEntry() {
        payments()
        assertTrue("${app.screen}", app.screen is PaymentMenuFragment)
        for (entry in listOf(R.id.btnInvoices, R.id.btnDeposits, R.id.btnDuns, R.id.btnPaymentAgreements, R.id.btnOtherPayments,
                R.id.btnReceivedPayments, R.id.btnOtherDocuments))
            assertTrue("$entry", app.view<View>(entry).isShown)
    }

    @Test
    fun invoicesOfTheContractListAndArchivedOneOpensAsPdf() {
        payments(R.id.btnInvoices)
        assertTrue("${app.screen}", app.screen is InvoicesFragment)
        // The adapter holds one item more than the two invoices this contract is expected to list.
        assertEquals(2, app.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount - 1)
        shown("1 540")
        // The PDF icon of the first row starts the download. openedPdf then waits for the viewer
        // intent and returns its file name.
        clickRow(0, R.id.imgPdf)
        assertEquals("FA_FA200012301.pdf", openedPdf())
    }

    @Test
    fun invoiceDetailShowsTheUnpaidBillWithItsQrCode() {
        payments(R.id.btnInvoices)
        // Row 1 opens the unpaid invoice, whose detail carries the pay button.
        clickRow(1)
        assertTrue("${app.screen}", app.screen is InvoiceDetailFragment)
        shown("Zaplaťte prosím do")
        assertTrue(app.view<View>(R.id.btnPay).isShown)
    }

    @Test
    fun payingAnInvoiceOnlineEndsPaidAndTheBillShowsPaid() {
        payments(R.id.btnInvoices)
        clickRow(1)
        app.click(R.id.btnPay)
        assertTrue("${app.screen}", app.screen is PayUFragment)
        payInWebView()
        shown("Platba proběhla úspěšně.")
        // After a successful payment the status action leads back to the invoice detail, which
        // then shows the text for the remaining amount.
        app.click(R.id.btnStatusAction)
        assertTrue("${app.screen}", app.screen is InvoiceDetailFragment)
        shown("Zbývající částka bude stržena inkasem.")
    }

    @Test
    fun anUnfinishedPaymentEndsOnTheFailureScreen() {
        payments(R.id.btnInvoices)
        clickRow(1)
        app.click(R.id.btnPay)
        payInWebView(pay = false)
        // Advances the main looper clock 45 times by 3 seconds (135 seconds in all), idling in
        // between, so any timed wait for the payment status can run out before the failure text is
        // expected.
        repeat(45) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); app.idle(3) }
        shown("Platba se nezdařila.")
    }

    @Test
    fun invoicesShowTheEmptyTextWhenTheServerFails() {
        payments()
        // Stops the server after the menu is shown, so the list request fails and the list has to
        // fall back to its empty text.
        app.server.stop(0)
        app.click(R.id.btnInvoices)
        assertTrue("${app.screen}", app.screen is InvoicesFragment)
        shown("Nemáte žádná vyúčtování.")
    }

    @Test
    fun depositsListWithOverdueBadgeAndTabs() {
        payments(R.id.btnDeposits)
        assertTrue("${app.screen}", app.screen is DepositsFragment)
        val tabs = app.view<TabLayout>(R.id.tabs)
        // The badge on the second tab counts one item.
        assertEquals(1, tabs.getTabAt(1)!!.badge!!.number)
        // Selects each of the four tabs in turn and records the adapter size after the list has
        // refreshed. The counts follow tab order.
        val counts = (0..3).map { tabs.getTabAt(it)!!.select(); app.idle(2); app.view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount }
        assertEquals(listOf(5, 2, 2, 3), counts)
    }

    @Test
    fun depositDetailAndItsPaymentData() {
        payments(R.id.btnDeposits)
        clickRow(2)
        assertTrue("${app.screen}", app.screen is DepositDetailFragment)
        assertTrue(app.view<View>(R.id.btnChangeDeposit).isShown)
        app.click(R.id.btnPaymentData)
        assertTrue("${app.screen}", app.screen is PaymentDataFragment)
        // Both numbers are expected among the payment data texts.
        shown("772000123")
        shown("123456789")
    }

    @Test
    fun changedDepositAmountShowsInTheDepositsAndOutOfRangeIsRefused() {
        payments(R.id.btnDeposits)
        clickRow(2)
        app.click(R.id.btnChangeDeposit)
        assertTrue("${app.screen}", app.screen is ChangeDepositFragment)
        // 100 lies outside the allowed range, so continue shows the range dialog instead of moving
        // on. The dialog is dismissed before the amount is retyped.
        app.type(R.id.amountEdit, "100")
        app.click(R.id.continueButton)
        shown("Zálohu lze nastavit od", ShadowDialog.getLatestDialog().window!!.decorView)
        ShadowDialog.getLatestDialog().dismiss()
        app.type(R.id.amountEdit, "1500")
        app.click(R.id.continueButton)
        assertTrue("${app.screen}", app.screen is ChangeDepositConfirmFragment)
        shown("1 500")
        app.click(R.id.confirmButton)
        assertTrue("${app.screen}", app.screen is DepositChangedFragment)
        app.click(R.id.depositsButton)
        assertTrue("${app.screen}", app.screen is DepositsFragment)
        // Position 3 holds the changed deposit. Scrolling brings it on screen so shown can find
        // the new amount.
        app.view<RecyclerView>(R.id.recyclerView).scrollToPosition(3)
        app.idle(2)
        shown("1 500")
    }

    @Test
    fun oneCurrentDunningNoticeShowsItsAmountAndOpensItsDetail() {
        payments(R.id.btnDuns)
        assertTrue("${app.screen}", app.screen is DunsFragment)
        shown("Neuhrazená upomínka")
        assertTrue(app.view<View>(R.id.btnPay).isShown)
        app.click(R.id.show)
        assertTrue("${app.screen}", app.screen is DunDetailFragment)
        shown("2 310")
        // On the dun detail the status action opens the notice as a PDF.
        app.click(R.id.btnStatusAction)
        assertEquals("UP_UP4400123.pdf", openedPdf())
    }

    @Test
    fun previousDunningNoticeOpensAsPdf() {
        payments(R.id.btnDuns)
        // Tab 1 holds the earlier notices. Clicking a row there opens its PDF instead of a detail
        // screen.
        app.view<TabLayout>(R.id.dun_tabs).getTabAt(1)!!.select()
        app.idle()
        clickRow(0)
        assertEquals("UP_UP4400100.pdf", openedPdf())
    }

    @Test
    fun agreementsListPdfDetailAndInstalment() {
        payments(R.id.btnPaymentAgreements)
        assertTrue("${app.screen}", app.screen is PaymentAgreementsFragment)
        // On an agreement row the icon opens the PDF, while the row body opens the detail.
        clickRow(0, R.id.imgIcon)
        assertEquals("SK_SK5512300.pdf", openedPdf())
        clickRow(0)
        assertTrue("${app.screen}", app.screen is PaymentAgreementDetailFragment)
        val container = app.view<ViewGroup>(R.id.container)
        (0 until container.childCount).map { container.getChildAt(it) }.first { it.findViewById<View>(R.id.itemState) != null }.performClick()
        // The click above picked the first child of the detail's container that has an itemState
        // view, which is an instalment row, and opened its detail.
        app.idle()
        assertTrue("${app.screen}", app.screen is PaymentAgreementItemDetailFragment)
        shown("800")
    }

    @Test
    fun otherPaymentsNewestFirstOpenTheirDetail() {
        payments(R.id.btnOtherPayments)
        assertTrue("${app.screen}", app.screen is OtherPaymentsFragment)
        clickRow(0)
        assertTrue("${app.screen}", app.screen is OtherPaymentDetailFragment)
        shown("350")
    }

    @Test
    fun receivedPaymentsAreListed() {
        payments(R.id.btnReceivedPayments)
        assertTrue("${app.screen}", app.screen is ReceivedPaymentsFragment)
        shown("Záloha elektřina")
        shown("Faktura plyn")
    }

    @Test
    fun otherBillingDocumentOpensAsPdf() {
        payments(R.id.btnOtherDocuments)
        assertTrue("${app.screen}", app.screen is OtherDocumentsFragment)
        clickRow(0)
        assertEquals("DD_DD8812300.pdf", openedPdf())
    }

    @Test
    fun invoiceOfADocumentReportsAFailedLoad() {
        // The server stops once the menu is open, so the invoice screen's own lookup is the one
        // that fails.
        documentMenu(R.id.invoices) { app.server.stop(0) }
        assertTrue("${app.screen}", app.screen is InvoiceDetailFragment)
        noConnection()
    }

    @Test
    fun invoiceOfADocumentIsShownAgainBackFromThePayment() {
        documentMenu(R.id.invoices)
        app.click(R.id.btnPay)
        assertTrue("${app.screen}", app.screen is PayUFragment)
        // Back from the payment screen, the invoice detail is expected to show its content again.
        app.main.onBackPressed()
        app.idle()
        shown("Převodem")
    }

    @Test
    fun otherPaymentOfADocumentReportsAFailedLoad() {
        documentMenu(R.id.other) { app.server.stop(0) }
        assertTrue("${app.screen}", app.screen is OtherPaymentDetailFragment)
        noConnection()
    }

    @Test
    fun otherPaymentOfADocumentIsShownAgainBackFromThePayment() {
        // Rewrites the data before the harness starts, so the document's link carries CI=OP6612300
        // instead of CI=2000123.
        data("CI=2000123", "CI=OP6612300")
        documentMenu(R.id.other)
        shown("350")
        app.click(R.id.btnPay)
        // Keeps idling for up to 60 rounds while the payment screen is not yet on top; the later
        // rounds do nothing once it is.
        repeat(60) { if (app.screen !is PayUFragment) app.idle(2) }
        assertTrue("${app.screen}", app.screen is PayUFragment)
        app.main.onBackPressed()
        app.idle()
        assertTrue("${app.screen}", app.screen is OtherPaymentDetailFragment)
        shown("350")
    }

    @Test
    fun agreementOfADocumentWithoutOneLeavesTheNextInvoiceAlone() {
        // Even after this request with no agreement, the invoice later opened from the payment
        // menu must still show its unpaid detail.
        documentMenu(R.id.agreement) // the link's agreement part is empty
        assertTrue("${app.screen}", app.screen is PaymentAgreementDetailFragment)
        app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.action_payment
        app.idle()
        app.click(R.id.btnInvoices)
        clickRow(1)
        shown("Zaplaťte prosím do")
    }

    @Test
    fun agreementOfADocumentIsShownAgainBackFromItsInstalment() {
        // Fills the empty SK value of the data before the harness starts, so the document names
        // agreement SK5512300.
        data("SK=\"", "SK=SK5512300\"")
        documentMenu(R.id.agreement)
        val container = app.view<ViewGroup>(R.id.container)
        (0 until container.childCount).map { container.getChildAt(it) }.first { it.findViewById<View>(R.id.itemState) != null }.performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is PaymentAgreementItemDetailFragment)
        // Back from the instalment, the agreement detail must be on top again with its amount.
        app.main.onBackPressed()
        app.idle()
        assertTrue("${app.screen}", app.screen is PaymentAgreementDetailFragment)
        shown("2 400")
    }
}
