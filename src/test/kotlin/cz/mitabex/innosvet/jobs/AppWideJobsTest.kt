/*
 * Covers behaviour that spans the whole app: identity switching, support reports, contract
 * warnings, outage and version checks, session timeout, rate limiting, business accounts and the
 * rating dialog. The harness is created lazily from dataFile, so a test that needs other backend
 * data must assign dataFile before its first use of app. Helpers read Robolectric's latest popup
 * and dialog, scroll dashboard rows into view by item type, and list the contract ids held by
 * DashboardAdapter.
 */
package cz.mitabex.innosvet.jobs

import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.adapters.DashboardAdapter
import app.datastore.SharedPrefsDataStore
import app.helpers.AppRater
import app.datastore.SharedPrefsDataStore.Key
import app.items.ListItem
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.LoadActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.Error429Fragment
import cz.mitabex.innosvet.fragment.billing.InvoicesFragment
import cz.mitabex.innosvet.fragment.login.PasswordLoginFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.SessionTimer

@RunWith(RobolectricTestRunner::class)
class AppWideJobsTest {
    private var dataFile = "stubs/backend/data.json"
    /**
     * lazy defers construction until app is first read, which is what lets a test replace dataFile
     * at its start.
     */
    private val app by lazy { AppHarness(dataFile) }

    @After
    fun stop() = app.stop()

    private val store get() = SharedPrefsDataStore(app.main)
    private val popup get() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    private val dialog get() = ShadowDialog.getLatestDialog()
    private fun dialogTexts() = app.texts(dialog.window!!.decorView)
    /**
     * nextStartedActivity removes one intent per call and gives null when none is left. The
     * sequence therefore drains the queue, and last() returns the intent started most recently; it
     * throws if none was started.
     */
    private fun lastStarted() = generateSequence { shadowOf(app.main).nextStartedActivity }.last()
    private fun contracts() = (app.view<RecyclerView>(R.id.recycler).adapter as DashboardAdapter).items.filterIsInstance<Contract>().map { it.CONTRACT_ID }

    private fun popupRow(position: Int) {
        val list = popup.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        // Two idle passes let the popup list lay out its rows before a holder is looked up by
        // position.
        app.idle(2)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        app.idle()
    }

    private fun dashboardRow(type: Int): View {
        val recycler = app.view<RecyclerView>(R.id.recycler)
        val position = (recycler.adapter as DashboardAdapter).items.indexOfFirst { it.viewType == type }
        // Scrolling first makes sure the row is bound, because findViewHolderForAdapterPosition
        // gives null for rows not laid out. indexOfFirst gives -1 when no item has the type.
        recycler.scrollToPosition(position)
        app.idle(2)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun switchingIdentityReloadsTheDashboardAndIsRemembered() {
        app.signIn("eva.dvorakova@example.cz", "Heslo9012")
        assertEquals(listOf("2000123", "2000124", "2000125"), contracts())
        app.click(R.id.btnIdentities)
        assertTrue(app.texts(popup.contentView).containsAll(listOf("Jan Novák", "Eva Dvořáková", "eva.dvorakova@example.cz")))
        // Row 1 is the second identity. Afterwards the popup closes, the dashboard shows only that
        // identity's contract, and its id is stored as LAST_IDENITY.
        popupRow(1)
        assertFalse(popup.isShowing)
        assertEquals(listOf("2000790"), contracts())
        assertEquals("ID1000790", store.getValue(Key.LAST_IDENITY))
    }

    @Test
    fun refreshInTheIdentityPopupSignsOutAndRestarts() {
        app.signIn()
        app.click(R.id.btnIdentities)
        popup.contentView.findViewById<View>(R.id.btnRefresh).performClick()
        app.idle()
        assertTrue(app.main.isFinishing)
        assertEquals(LoadActivity::class.java.name, lastStarted().component!!.className)
    }

    @Test
    fun problemReportReachesTheBackendWithScreenshotAndMessage() {
        app.signIn()
        app.click(R.id.action_support)
        dialog.findViewById<EditText>(R.id.etNote).setText("Nejde mi odečet")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        app.idle()
        // After sending, the same dialog stays open and now has a cancel button. The recorded body
        // must hold the note after a JSON-escaped newline, plus the quoted IH code.
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<View>(R.id.btnCancel) != null)
        val activities = app.backend("sap/ActivitySet")
        assertTrue(activities, activities.contains("Zpráva od zákazníka:\\nNejde mi odečet") && activities.contains("\"IH\""))
    }

    @Test
    fun problemReportWithoutAConnectionSaysSo() {
        app.signIn()
        app.click(R.id.action_support)
        val support = dialog
        support.findViewById<EditText>(R.id.etNote).setText("Nejde mi odečet")
        // Stopping the stub before OK makes the send fail, and the dialog must then show the
        // no-connectivity text.
        app.server.stop(0)
        support.findViewById<View>(R.id.btnOk).performClick()
        app.idle()
        assertTrue(dialogTexts().toString(), dialogTexts().contains(app.main.getString(R.string.error_no_connectivity)))
    }

    @Test
    fun contractScreenSwitchesToAnotherContract() {
        app.signIn()
        dashboardRow(ListItem.CONTRACT).findViewById<View>(R.id.btnBilling).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is InvoicesFragment)
        app.click(R.id.containerIdentity)
        // The contract picker on the invoices screen uses the same popup list, and row 1 selects
        // the second contract.
        popupRow(1)
        assertEquals("2000124", app.main.viewModel.selectedContract.value!!.CONTRACT_ID)
        assertTrue(app.texts().toString(), app.texts().contains(app.main.viewModel.selectedContract.value!!.getTitle()))
    }

    @Test
    fun statusWarningIsNotShownAgainTheDayItWasConfirmed() {
        // A temporary copy of the data changes the first CALC_CONS_ART_EVAL value from A to M,
        // which this test expects to raise the status warning on the costs screen.
        dataFile = java.io.File.createTempFile("data", ".json").apply {
            writeText(java.io.File(dataFile).readText().replaceFirst("\"CALC_CONS_ART_EVAL\":\"A\"", "\"CALC_CONS_ART_EVAL\":\"M\""))
        }.path
        app.signIn()
        fun openCosts() = dashboardRow(ListItem.CONTRACT).findViewById<View>(R.id.btnCosts).performClick().also { app.idle() }
        openCosts()
        val warning = dialog
        assertTrue(dialogTexts().toString(), dialogTexts().contains(app.main.getString(R.string.page_contract_detail_contact_status_m2)))
        (warning as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.main.onBackPressed()
        app.idle()
        openCosts()
        // Getting the same dialog object back means no new warning was shown on the second visit
        // that day.
        assertSame(warning, dialog)
    }

    @Test
    fun endedContractSendsTheUserBackWithAWarning() {
        // Storing the last identity before sign-in makes the dashboard open that identity's
        // contract, whose costs screen warns and sends the user back.
        SharedPrefsDataStore(RuntimeEnvironment.getApplication()).setValue(Key.LAST_IDENITY, "ID1000790")
        app.signIn("eva.dvorakova@example.cz", "Heslo9012")
        dashboardRow(ListItem.CONTRACT).findViewById<View>(R.id.btnCosts).performClick()
        app.idle()
        assertTrue(dialogTexts().toString(), dialogTexts().contains(app.main.getString(R.string.page_contract_detail_contact_status_l)))
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is DashboardFragment)
    }

    @Test
    fun hardOutageCoversTheAppWithReasonAndEnd() {
        dataFile = "src/test/resources/backend/hard-outage.json"
        app.skipOnboarding().launch()
        assertEquals(View.VISIBLE, app.view<View>(R.id.outageContainer).visibility)
        assertTrue(app.texts().contains("Údržba systému"))
        assertTrue(app.texts().any { it.endsWith("2099 po 6:00") })
    }

    @Test
    fun softOutageShowsABannerAndTheServersMessage() {
        dataFile = "src/test/resources/backend/soft-outage.json"
        app.skipOnboarding().launch()
        // A soft outage leaves the blocking container hidden and shows a banner instead.
        // Continuing after login shows a dialog carrying both the error code and the server's
        // message.
        assertEquals(View.GONE, app.view<View>(R.id.outageContainer).visibility)
        assertTrue(app.texts().toString(), app.texts().contains("Omezený provoz"))
        app.login("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnContinue)
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.contains("ERR_OUTAGE_IN_PROGRESS") && it.contains("Omezený provoz") })
    }

    @Test
    fun supportedVersionStoresTheSessionSettings() {
        app.skipOnboarding().launch()
        // The version check stores both periods in seconds, and SessionTimer holds the same period
        // in milliseconds: 300 s gives 300000.
        assertEquals(300L, store.getLong(Key.LOGOUT_PERIOD))
        assertEquals(300L, store.getLong(Key.CMB_TIMEOUT))
        assertEquals(300000, SessionTimer.getTimeout())
    }

    @Test
    fun outdatedVersionMustBeUpdated() {
        dataFile = "src/test/resources/backend/old-version.json"
        app.skipOnboarding().launch()
        assertTrue(dialogTexts().toString(), dialogTexts().contains(app.main.getString(R.string.common_new_version_title)))
        // Cancelling the update dialog is enough to finish the activity.
        dialog.cancel()
        app.idle()
        assertTrue(app.main.isFinishing)
    }

    @Test
    fun updateButtonOpensTheStore() {
        dataFile = "src/test/resources/backend/old-version.json"
        app.skipOnboarding().launch()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals("market://details?id=cz.mitabex.innosvet", lastStarted().data.toString())
        assertTrue(app.main.isFinishing)
    }

    @Test
    fun onlyALongPauseLogsOut() {
        app.signIn()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        fun pause(seconds: Long) {
            // PAUSED_TIME is overwritten between pause and resume, so onResume sees an absence of
            // the given number of seconds.
            instrumentation.callActivityOnPause(app.main)
            store.putLong(Key.PAUSED_TIME, System.currentTimeMillis() - seconds * 1000)
            instrumentation.callActivityOnResume(app.main)
            app.idle()
        }
        // 5 s keeps the session. With skipResumeCheck set, even 600 s passes, which means the flag
        // is used up by that resume. Then 301 s, one past the 300 s logout period, finishes the
        // activity and restarts at LoadActivity.
        pause(5)
        assertFalse(app.main.isFinishing)
        app.main.skipResumeCheck = true
        pause(600)
        assertFalse(app.main.isFinishing)
        pause(301)
        assertTrue(app.main.isFinishing)
        assertEquals(LoadActivity::class.java.name, lastStarted().component!!.className)
    }

    @Test
    fun tooManyRequestsShowsTheBusyScreenThatClosesTheApp() {
        dataFile = "src/test/resources/backend/busy.json"
        app.signIn()
        assertTrue("${app.screen}", app.screen is Error429Fragment)
        app.click(R.id.btnClose)
        assertTrue(app.main.isFinishing)
    }

    @Test
    fun busyAnswerWhileTheDepositTabsOpenShowsTheBusyScreen() {
        val data = com.google.gson.JsonParser.parseString(java.io.File(dataFile).readText()).asJsonObject
        // Lowers the stub's limit to 7 requests a minute, so that opening the prepaid tabs after
        // sign-in goes over it.
        data.getAsJsonObject("limits").addProperty("requestsPerMinute", 7)
        dataFile = java.io.File.createTempFile("backend", ".json").apply { writeText(data.toString()); deleteOnExit() }.path
        app.signIn()
        val recycler = app.view<RecyclerView>(R.id.recycler)
        val position = (recycler.adapter as DashboardAdapter).items.indexOfFirst { (it as? Contract)?.CONTRACT_ID == "2000124" }
        recycler.scrollToPosition(position)
        app.idle(2)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.btnPrepaid).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is Error429Fragment)
    }

    @Test
    fun businessCustomerIsSentToThePortal() {
        app.skipOnboarding().launch()
        app.login("nakup@firma.example.cz", "Heslo4321")
        // A business login stays on the password screen with the b2b panel visible. The portal
        // button starts an ACTION_VIEW intent, close hides the panel, and exit finishes the
        // activity.
        assertEquals(View.VISIBLE, app.view<View>(R.id.b2bErrorContainer).visibility)
        assertTrue("${app.screen}", app.screen is PasswordLoginFragment)
        app.click(R.id.portalButton)
        assertEquals(Intent.ACTION_VIEW, lastStarted().action)
        app.click(R.id.b2bCloseButton)
        assertEquals(View.GONE, app.view<View>(R.id.b2bErrorContainer).visibility)
        app.click(R.id.exitButton)
        assertTrue(app.main.isFinishing)
    }

    @Test
    fun rateDialogComesOnceAWeekUntilRatedOrRefusedThreeTimes() {
        app.signIn()
        // The rating helper keeps its counters in these preferences, and the test reads and edits
        // them to control when the dialog may appear.
        val prefs = app.main.getSharedPreferences("apprater3", 0)
        fun openServiceDetail() {
            dashboardRow(ListItem.CONTRACT_NON_COMMODITY).performClick()
            app.idle()
            // Advancing the looper by three seconds lets the delayed rating check run before
            // leaving the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            app.main.onBackPressed()
            app.idle()
        }
        openServiceDetail()
        val rating = dialog
        assertTrue(rating.isShowing)
        // Refusing counts one cancel. The next visit, within the week, shows no new dialog.
        rating.findViewById<View>(R.id.btn_rate_no).performClick()
        assertEquals(1, prefs.getInt("cancel_count", 0))
        openServiceDetail()
        assertSame(rating, dialog)
        // Clearing date_shown removes the weekly wait, but three refusals still block the dialog.
        // With two refusals it returns, and rating opens the store listing and sets dontshowagain.
        // Four visits leave launch_count at 4.
        prefs.edit().putLong("date_shown", 0).putInt("cancel_count", 3).commit()
        openServiceDetail()
        assertSame(rating, dialog)
        prefs.edit().putInt("cancel_count", 2).commit()
        openServiceDetail()
        dialog.findViewById<View>(R.id.btn_rate_yes).performClick()
        assertEquals("market://details?id=cz.mitabex.innosvet", lastStarted().data.toString())
        assertTrue(prefs.getBoolean("dontshowagain", false))
        assertEquals(4L, prefs.getLong("launch_count", 0))
    }

    @Test
    fun rateDialogIsNotShownOnAnActivityLeftBeforeItsTurn() {
        app.signIn()
        dashboardRow(ListItem.CONTRACT_NON_COMMODITY).performClick()
        app.idle()
        // Finishing the activity before the delay elapses means the delayed check must not show a
        // rating dialog.
        app.main.finish()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(dialog is AppRater.RatingDialog)
    }
}
