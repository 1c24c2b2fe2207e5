/*
 * Exercises the consumption and meter-reading flows under Robolectric through AppHarness. Tests
 * open a contract's overview from its dashboard card, walk the reading-type hub, the forms,
 * confirmations and result screens, and assert texts, dialogs and fragment classes. The harness's
 * backend is also called directly over HTTP, both to change its rows before a flow and to read
 * back what the app sent. storedState matches those rows by contract and calendar day. Two tests
 * draw the overview's ChartView on its own from hand-made readings and check the points of its
 * lines, and one test saves a supply point and its readings on the device before signing in.
 */
package cz.mitabex.innosvet.jobs

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.consumption.ConsumptionHistory
import app.consumption.ReadingEntry
import app.helpers.ValueFormatter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ConsumptionResponse
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import cz.mitabex.innosvet.data.UserData
import cz.mitabex.innosvet.fragment.consumption.AddConsumptionFragment
import cz.mitabex.innosvet.fragment.consumption.AddConsumptionHubFragment
import cz.mitabex.innosvet.fragment.consumption.AddFirstConsumptionFragment
import cz.mitabex.innosvet.fragment.consumption.AddNewMeterFragment
import cz.mitabex.innosvet.fragment.consumption.AddNewMeterInfoFragment
import cz.mitabex.innosvet.fragment.consumption.ConfirmAddConsumptionFragment
import cz.mitabex.innosvet.fragment.consumption.ConfirmConsumptionFragment
import cz.mitabex.innosvet.fragment.consumption.ConfirmOcrReadingFragment
import cz.mitabex.innosvet.fragment.consumption.ConsumptionAddedFragment
import cz.mitabex.innosvet.fragment.consumption.ConsumptionDetailFragment
import cz.mitabex.innosvet.fragment.consumption.ConsumptionErrorFragment
import cz.mitabex.innosvet.fragment.consumption.ConsumptionFragment
import cz.mitabex.innosvet.fragment.consumption.EditReadingFragment
import cz.mitabex.innosvet.fragment.consumption.LocalConsumptionFragment
import cz.mitabex.innosvet.fragment.consumption.OcrMeterFragment
import cz.mitabex.innosvet.fragment.consumption.SensorDataMissingFragment
import cz.mitabex.innosvet.fragment.help.ContactsFragment
import cz.mitabex.innosvet.fragment.help.HelpDetailFragment
import cz.mitabex.innosvet.view.ChartView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import lecho.lib.hellocharts.view.LineChartView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsumptionJobsTest {
    /**
     * Created eagerly with the default data, so every test starts from the same backend rows.
     */
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    /**
     * Epoch milliseconds sent inside /Date(...)/ values and compared with stored rows. Exact row
     * matches need the same millisecond; storedState needs only the same day.
     */
    private val controlDay = 1797292800000L // 15. 12. 2026, the date of the open control-reading portals

    /**
     * Turns both the non-breaking space and the narrow non-breaking space from number and date
     * formatting into plain spaces, so expectations can use ordinary spaces.
     */
    private fun text(id: Int, view: View = app.main.window.decorView) =
        view.findViewById<TextView>(id).text.toString().replace('\u00a0', ' ').replace('\u202f', ' ')

    private fun string(id: Int) = app.main.getString(id)

    /**
     * Casts the latest dialog. The cast throws when no dialog was shown or the latest one is not
     * an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogText() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun confirmDialog() {
        // Presses the positive button and lets the resulting navigation run.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
    }

    /** Signs the customer in and opens the consumption overview from the dashboard card holding the text. */
    private fun openConsumption(card: String) {
        // Signs in first; the dashboard's recycler lists one card per contract.
        app.signIn()
        val list = app.view<RecyclerView>(R.id.recycler)
        // Scrolls to each adapter position in turn so its row is laid out, then searches the
        // attached children for the card text. firstNotNullOf throws NoSuchElementException when
        // no row matches.
        val found = (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
            list.scrollToPosition(position)
            app.idle(2)
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> app.texts(row).any { it.contains(card) } }
        }
        // The consumption button of the matched card opens that contract's overview.
        found.findViewById<View>(R.id.btnConsumption).performClick()
        app.idle()
    }

    private fun openReadingTypes(card: String) {
        openConsumption(card)
        // From the overview the readings button leads to the hub of reading types.
        app.click(R.id.btn_redings)
    }

    /** The gas contract's control reading goes to the plain form (no sensor); sends the state on to the confirmation. */
    private fun confirmGasReading(state: String) {
        openReadingTypes("Plyn")
        // On the gas card's contract the control reading opens the plain form, which is asserted
        // before the state is typed.
        app.click(R.id.btnControlReading)
        assertTrue("${app.screen}", app.screen is AddConsumptionFragment)
        app.type(R.id.txtValue, state)
        app.click(R.id.btnContinue)
    }

    private fun openInitialReading() {
        openReadingTypes("Plyn")
        app.click(R.id.btnInvoiceReading)
        // The invoice reading first asks for the initial state in an alert. Confirming it opens
        // the first-reading form.
        assertEquals(string(R.string.page_addReading_alert_initialState), dialogText())
        confirmDialog()
    }

    /** The month page of the reading detail, after moving the pager to the page if given. */
    private fun monthPage(page: Int? = null): View {
        // FragmentStateAdapter tags each page fragment "f" plus its item id. The lookup below
        // relies on ids equalling positions, and requireView throws if the page has no view yet.
        val pager = app.view<ViewPager2>(R.id.viewPager)
        // Jumps without smooth scrolling, so one idle round settles the page.
        page?.let { pager.setCurrentItem(it, false); app.idle() }
        return (app.screen as ConsumptionDetailFragment).childFragmentManager.findFragmentByTag("f${pager.currentItem}")!!.requireView()
    }

    /** Asks the backend stand-in directly, as the sensor or another device would. */
    private fun backend(set: String, body: String? = null): String {
        // The same server the app talks to, addressed by its bound port under /sap/ and the set
        // name.
        val connection = URL("http://127.0.0.1:${app.server.address.port}/sap/$set").openConnection() as HttpURLConnection
        // With a body the request becomes a JSON POST; without one it stays a GET. Reading
        // inputStream sends the request and throws on an error status.
        if (body != null) connection.apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json") }
            .outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.reader().readText()
    }

    /**
     * Unwraps the {"d":{"results":[...]}} envelope into its rows. A missing key ends the test with
     * an exception.
     */
    private fun rows(set: String): List<JsonObject> =
        JsonParser.parseString(backend(set)).asJsonObject["d"].asJsonObject["results"].asJsonArray.map { it.asJsonObject }

    /** The meter state the stand-in holds for the contract on the day, or null. */
    private fun storedState(contract: String, day: Long) = rows("SensorMixSet")
        .firstOrNull { it["CONTRACT_ID"].asString == contract && it["DATUM"].asString.filter(Char::isDigit).toLong() / 86400000 == day / 86400000 }
        ?.get("ZWSTAND")?.asString

    @Test
    fun consumptionOverviewShowsThePeriodAndTheEstimate() {
        openConsumption("Byt Praha")
        assertTrue("${app.screen}", app.screen is ConsumptionFragment)
        assertEquals("1. 1. 2025 - 31. 12. 2025", text(R.id.tv_date))
        assertEquals("7,20 kWh", text(R.id.tv_end_estimate))
        app.click(R.id.btn_redings)
        assertTrue("${app.screen}", app.screen is AddConsumptionHubFragment)
    }

    @Test
    fun consumptionOverviewOfAContractWithoutAConsumptionRowComesFromItsReadings() {
        // Signs in as a customer whose terms must be accepted first. The harness supplies the code
        // it recorded as sent.
        app.signIn("jana.novakova@example.cz", "Heslo1357")
        app.click(R.id.txtCheck) // her terms first, accepted with the code sent to her
        app.click(R.id.btnSendCode)
        app.type(R.id.etCode, app.sentCode())
        app.click(R.id.btnContinue)
        app.click(R.id.btnConsumption) // Kancelář, her only contract
        assertTrue("${app.screen}", app.screen is ConsumptionFragment)
        // With no consumption row, the period and estimate are expected to be worked out from the
        // contract's readings.
        assertEquals("15. 1. 2026 - 14. 1. 2027", text(R.id.tv_date))
        assertEquals("2 631,33 kWh", text(R.id.tv_end_estimate))
    }

    /**
     * Calendar is cleared, then set to month 0, which is January, at 10:00 local time, so day
     * counts days of January. ReadingEntry takes the value, the type and the time in that order.
     */
    private fun day(year: Int, day: Int, type: String, amount: Float) =
        ReadingEntry(amount, type, Calendar.getInstance().apply { clear(); set(year, 0, day, 10, 0) }.timeInMillis)

    /** The lines of the overview's chart drawn from these days and the previous period's (the previous line first). */
    private fun chartLines(days: Array<ReadingEntry?>, previous: Array<ReadingEntry?>?) = ChartView(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), Robolectric.buildAttributeSet().build()).run {
        // Every consumption set is an empty results list and the total is "0". The history given
        // to setData therefore carries no server data, and the lines come only from days and
        // previous.
        val empty = """{"results":[]}"""
        setFlags(true, true)
        setData(days, previous, ConsumptionHistory.fromResponse(Gson().fromJson("""{"d":{"results":[{"BetwrtTotal":"0","ZConsumptionDayActSet":$empty,
            "ZConsumptionDayPrevSet":$empty,"ZConsumptionBillMonthSet":$empty,"ZConsumptionBBPMonthSet":$empty,"ZConsumptionABLListSet":$empty}]}}""",
            ConsumptionResponse::class.java), false, 0), true)
        // refreshChart rebuilds the chart, and the lines are read back from the inner
        // LineChartView.
        refreshChart()
        findViewById<LineChartView>(R.id.chart).lineChartData.lines
    }

    @Test
    fun chartSkipsADayWithoutConsumptionBeforeTheEstimate() {
        // The two R days of 5 give cumulative points 5 and 10. The null day and the S day after it
        // add no point to lines[1], the current period's line.
        val lines = chartLines(arrayOf(day(2025, 1, "R", 5f), day(2025, 2, "R", 5f), null, day(2025, 4, "S", 5f)), null)
        assertEquals(listOf(5f, 10f), lines[1].values.map { it.y })
    }

    @Test
    fun chartCountsThePreviousPeriodsEarlierDaysOnce() {
        val previous = arrayOf<ReadingEntry?>(day(2023, 1, "R", 1f), day(2023, 2, "R", 2f), day(2023, 3, "R", 4f), day(2023, 4, "R", 8f), day(2023, 5, "R", 16f))
        val lines = chartLines(arrayOf(day(2025, 3, "R", 10f), day(2025, 4, "R", 10f), day(2025, 5, "S", 10f)), previous)
        // Previous days hold 1, 2, 4, 8 and 16 on days 1 to 5, while the current period starts on
        // day 3. The previous line's first point is 7 = 1 + 2 + 4, taking in days 1 and 2 once,
        // then 15 = 7 + 8. It stops at two points like the current line, whose third day is an S
        // entry.
        assertEquals(listOf(7f, 15f), lines[0].values.map { it.y })
    }

    @Test
    fun sensorReadingsAreSharedAsCsvOnceStorageIsAllowed() {
        // Storage is mounted up front. The first export, made without the write permission, is
        // expected only to request it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        openConsumption("Byt Praha")
        app.click(R.id.btn_export)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app.main).lastRequestedPermission.requestedPermissions[0])

        // After the grant, the second export writes the CSV and starts a chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.click(R.id.btn_export)
        // the permission request's own intent may be recorded before or after the share
        val share = generateSequence { shadowOf(app.main).nextStartedActivity }.single { it.action == Intent.ACTION_CHOOSER }
        // The chooser's title is the CSV's file name inside the external cache dir.
        val csv = File(app.main.externalCacheDir, share.getStringExtra(Intent.EXTRA_TITLE)!!).readLines()
        // The header, then the first row: the sensor state of the control day with its daily
        // consumption of 90.
        assertEquals(listOf("Datum odectu;Typ odectu;Stav v m3;Tarif;Denni spotreba", "15.12.2026;senzor;13110;VT;90"), csv.take(2))
    }

    @Test
    fun localSupplyPointShowsItsConsumptionAndKeepsANewReadingOnTheDevice() {
        // Saves a user and a supply point on the device whose contract id equals the login used
        // below, with readings 40 and 10 days old.
        val point = SupplyPoint(UserData().apply { save() }).apply {
            setContractId("petra.svobodova@example.cz"); setName("Chata"); setStreet("Polní 8"); setCity("Kolín"); setActive(true); save()
        }
        Reading(point).apply { date = System.currentTimeMillis() - 40 * 86400000L; value = 1200f; save() }
        Reading(point).apply { date = System.currentTimeMillis() - 10 * 86400000L; value = 1300f; save() }
        app.signIn("petra.svobodova@example.cz", "Heslo5678")
        app.click(R.id.btnDetail)
        assertTrue("${app.screen}", app.screen is LocalConsumptionFragment)
        // The total is the latest stored reading, 1300.
        assertEquals("1 300 kWh", text(R.id.txtTotal))
        // The expected date text is built from the stored readings: each date long-formatted and
        // joined with " - ", so two readings give a range.
        assertEquals(Reading.getForSupplyPoint(point).joinToString(" - ") { ValueFormatter.formatLongDate(it.date) }.replace('\u00a0', ' '), text(R.id.txtDate))
        // A local point offers no export.
        assertFalse(app.view<View>(R.id.btnExport).isShown)

        app.click(R.id.btnAddConsumption)
        app.type(R.id.txtValue, "1350")
        app.click(R.id.btnContinue)
        // The confirmation shows the previous reading, 1300, as the current state.
        assertEquals("1 300 kWh", text(R.id.txtCurrent))
        app.click(R.id.btnAccept)
        assertTrue("${app.screen}", app.screen is ConsumptionAddedFragment)
        // The new value is kept on the device after the two saved ones.
        assertEquals(listOf(1200f, 1300f, 1350f), Reading.getForSupplyPoint(point).map { it.value })
    }

    @Test
    fun readingsByMonthOpenOnTheLastMonthWithReadings() {
        openConsumption("Byt Praha")
        app.click(R.id.btn_detail)
        assertTrue("${app.screen}", app.screen is ConsumptionDetailFragment)
        // Without a page argument this is the page the pager opened on.
        val december = monthPage()
        assertEquals("Prosinec 2026", text(R.id.txtDate, december))
        assertEquals("13 110", text(R.id.txtState, december).trim())
        assertEquals("90", text(R.id.txtDailySensor, december))

        // One page back is the previous month, which has no readings.
        val previous = monthPage(app.view<ViewPager2>(R.id.viewPager).currentItem - 1)
        assertEquals("Listopad 2026", text(R.id.txtDate, previous))
        assertTrue(previous.findViewById<View>(R.id.txtNoData).isShown)
    }

    @Test
    fun deletedCustomerReadingLeavesTheHistoryAndBackTheOverviewAlone() {
        openConsumption("Plyn")
        app.click(R.id.btn_detail)
        // Page 9 holds a month with the customer's own reading. Deleting it asks for confirmation
        // first.
        monthPage(9).findViewById<View>(R.id.ivDelete).performClick() // March 2026: the customer's own reading
        app.idle()
        confirmDialog()

        assertTrue("${app.screen}", app.screen is ConsumptionDetailFragment)
        // The backend must no longer hold a state for that contract on that day.
        assertNull(storedState("2000124", 1774915200000L))
        val march = monthPage(9)
        assertEquals("Březen 2026", text(R.id.txtDate, march))
        assertTrue(march.findViewById<View>(R.id.txtNoData).isShown)
        app.main.onBackPressed()
        app.idle()
        assertTrue("${app.screen}", app.screen is ConsumptionFragment)
        // The overview's content container must hold exactly one child after coming back.
        assertEquals(1, app.view<android.view.ViewGroup>(R.id.content).childCount)
    }

    @Test
    fun editedReadingIsSentWithTheNewState() {
        openConsumption("Plyn")
        app.click(R.id.btn_detail)
        monthPage(9).findViewById<View>(R.id.ivEdit).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is EditReadingFragment)
        // Continuing with no new value shows the no-reading alert.
        app.click(R.id.btnContinue)
        assertEquals(string(R.string.page_add_consumtion_no_reading), dialogText())

        // The decimal-comma input 7000,6 is expected to be stored as 7000.
        app.type(R.id.etVTNewValue, "7000,6")
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is ConfirmAddConsumptionFragment)
        app.click(R.id.btnAccept)
        assertTrue("${app.screen}", app.screen is ConsumptionAddedFragment)
        assertEquals("7000", storedState("2000124", 1774915200000L))
        // Done leads back to the edit form.
        app.click(R.id.btnDone)
        assertTrue("${app.screen}", app.screen is EditReadingFragment)
    }

    @Test
    fun editAndScanResultScreensRebuiltByTheSystemKeepTheirValues() {
        // the system rebuilds a screen from its class with the old one's saved state and arguments
        fun rebuild() = app.screen!!.let { old ->
            app.main.navigate(old.javaClass.newInstance().apply { setInitialSavedState(app.main.supportFragmentManager.saveFragmentInstanceState(old)) }, old.arguments, true)
            app.idle()
        }
        openConsumption("Plyn")
        app.click(R.id.btn_detail)
        monthPage(9).findViewById<View>(R.id.ivEdit).performClick()
        app.idle()
        // The edit form is rebuilt before typing, so its arguments must survive for the
        // confirmation to open.
        rebuild()
        app.type(R.id.etVTNewValue, "7000")
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is ConfirmAddConsumptionFragment)

        // Puts the scan result screen on top directly with the value 4321. After its rebuild the
        // value must still be shown.
        app.main.navigate(ConfirmOcrReadingFragment.newInstance("Stav plynoměru", "4321", false, true), null, true)
        app.idle()
        rebuild()
        assertEquals("4321", text(R.id.txtReadingValue))
    }

    @Test
    fun sensorContractOffersOnlyTheControlReading() {
        openReadingTypes("Byt Praha")
        // The sensor contract hides the ordinary and invoice readings and shows the sensor note
        // instead.
        assertFalse(app.view<View>(R.id.btnAddReading).isShown)
        assertFalse(app.view<View>(R.id.btnInvoiceReading).isShown)
        assertTrue(app.view<View>(R.id.txtSensorInfo).isShown)
        assertTrue(app.view<View>(R.id.btnControlReading).isEnabled)
        app.click(R.id.txtControlReadingInfo)
        assertTrue("${app.screen}", app.screen is HelpDetailFragment) // help topic 10 opens directly
    }

    @Test
    fun controlReadingButtonStaysDisabledWithoutAnOpenPortal() {
        // the control reading of the open period is already in, so no portal is open for it
        backend("ReadingSet", """{"ContractID":"2000123","DATUM":"/Date($controlDay)/","ZWSTAND":"13110","ZWART":"VT"}""")
        // With the control day's reading already stored, the control button is shown but disabled.
        openReadingTypes("Byt Praha")
        val button = app.view<View>(R.id.btnControlReading)
        assertTrue(button.isShown)
        assertFalse(button.isEnabled)
        // Raw touch events are used because performClick would run the listener even on a disabled
        // view, while a disabled view swallows touches. The hub must stay on top.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        app.idle()
        assertTrue("${app.screen}", app.screen is AddConsumptionHubFragment)
    }

    @Test
    fun sensorStateOfTheControlDateIsConfirmedAndSent() {
        openReadingTypes("Byt Praha")
        app.click(R.id.btnControlReading)
        assertTrue("${app.screen}", app.screen is ConfirmConsumptionFragment)
        assertEquals("Souhlasím s použitím stavu\nk 15.12.2026", text(R.id.txtConsumptionTitle))
        assertEquals("13 110 kWh", text(R.id.txtNew))
        assertEquals("E123456", text(R.id.etDeviceNumber))
        // The device number comes from the contract and cannot be edited.
        assertFalse(app.view<EditText>(R.id.etDeviceNumber).isEnabled)
        app.click(R.id.btnContact)
        // The contact button starts a dial intent with the number from the data.
        assertEquals("tel:555010199", shadowOf(app.main).nextStartedActivity.dataString)

        app.click(R.id.btnAccept)
        assertTrue("${app.screen}", app.screen is ConsumptionAddedFragment)
        // The accepted sensor state is stored for that contract on the exact control day with
        // reading type Z.
        assertEquals("Z", rows("SensorMixSet").single { it["CONTRACT_ID"].asString == "2000123" && it["DATUM"].asString == "/Date($controlDay)/" }["ABLTYP"].asString)
        // Done returns to the hub, not to a form.
        app.click(R.id.btnDone)
        assertTrue("${app.screen}", app.screen is AddConsumptionHubFragment)
    }

    @Test
    fun missingSensorStateShowsTheControlDateAndLeadsToContacts() {
        // Posts a row flagged DELETE for the control day, so no sensor state is left for it and
        // the control reading leads to the missing-data screen.
        backend("ReadingSet", """{"ContractID":"2000123","DATUM":"/Date($controlDay)/","ZWART":"VT","DELETE":"true"}""")
        openReadingTypes("Byt Praha")
        app.click(R.id.btnControlReading)
        assertTrue("${app.screen}", app.screen is SensorDataMissingFragment)
        assertTrue(text(R.id.tvDue), text(R.id.tvDue).contains("15. 12. 2026"))
        app.click(R.id.btnHelpCenter)
        assertTrue("${app.screen}", app.screen is ContactsFragment)
    }

    @Test
    fun initialReadingIsAskedForBeforeTheInvoiceReadingAndSentAsOfTheContractStart() {
        openInitialReading()
        assertTrue("${app.screen}", app.screen is AddFirstConsumptionFragment)
        // The form is prefilled with the gas meter's number and the contract start. Continuing
        // without a value shows the no-reading alert.
        assertEquals("G654321", text(R.id.etDeviceNumber))
        assertEquals("1. 1. 2025", text(R.id.etDate))
        app.click(R.id.btnContinue)
        assertEquals(string(R.string.page_add_consumtion_no_reading), dialogText())

        app.type(R.id.txtValue, "3000")
        app.click(R.id.btnContinue)
        app.click(R.id.btnAccept)
        assertTrue("${app.screen}", app.screen is ConsumptionAddedFragment)
        // The initial state is stored on the contract start day rather than on the control day.
        assertEquals("3000", storedState("2000124", 1735689600000L))
    }

    @Test
    fun readingIsSentAfterTheServersDryRunAndDoneReturnsToTheForm() {
        confirmGasReading("7500")
        assertTrue("${app.screen}", app.screen is ConfirmAddConsumptionFragment)
        assertEquals("ke dni 15. 12. 2026", text(R.id.text_control_reading))
        app.click(R.id.btnAccept)
        assertTrue("${app.screen}", app.screen is ConsumptionAddedFragment)
        // The reading is stored on the control day.
        assertEquals("7500", storedState("2000124", controlDay))
        // Done returns to the form rather than to the hub.
        app.click(R.id.btnDone)
        assertTrue("${app.screen}", app.screen is AddConsumptionFragment)
    }

    @Test
    fun lowerStateIsRefusedAndAnUnusualOneGetsTheServersWarning() {
        confirmGasReading("7000")
        // 7000 is below the last state, so the refusal text appears and Accept is hidden.
        assertEquals(string(R.string.page_add_consumption_zadany_stav_je_nizsi_gas), text(R.id.txtTitle))
        assertFalse(app.view<View>(R.id.btnAccept).isShown)

        app.main.onBackPressed()
        app.type(R.id.txtValue, "13000")
        app.click(R.id.btnContinue)
        // 13000 passes but draws the server's warning. Its 5600 is 13000 minus the last state,
        // which puts the last state at 7400, below 7500 and above 7000.
        assertEquals("Spotřeba 5600 od posledního odečtu je neobvykle vysoká, zkontrolujte prosím stav.", text(R.id.txtTitle))
        assertTrue(app.view<View>(R.id.btnAccept).isShown)
        // Nothing is stored while only the warning is shown.
        assertNull(storedState("2000124", controlDay))
    }

    @Test
    fun refusedSendShowsTheServersTextAndRetryReturnsToTheForm() {
        confirmGasReading("7500")
        // meanwhile a higher state of the day before reaches the server
        backend("ReadingSet", """{"ContractID":"2000124","DATUM":"/Date(${controlDay - 86400000})/","ZWSTAND":"8000","ZWART":""}""")
        // The send now meets the 8000 posted for the day before, and the error screen shows the
        // server's refusal text.
        app.click(R.id.btnAccept)
        assertTrue("${app.screen}", app.screen is ConsumptionErrorFragment)
        assertEquals("Stav VT (7500) je nižší než poslední odečet (8000)", text(R.id.text_code))
        app.click(R.id.retry)
        assertTrue("${app.screen}", app.screen is AddConsumptionFragment)
    }

    @Test
    fun newMeterIsReportedFromARefusedLowerState() {
        confirmGasReading("7000")
        // From the refusal screen a new meter can be reported, with the refused state carried
        // over.
        app.click(R.id.btnNew)
        assertTrue("${app.screen}", app.screen is AddNewMeterFragment)
        assertEquals("7000", text(R.id.txtValue))
        app.click(R.id.btnContinue)
        // An empty meter number is refused with the gas-specific alert.
        assertEquals(string(R.string.page_addReading_emptyMeterNum_gas), dialogText())

        app.type(R.id.etDeviceNumber, "G777777")
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is AddNewMeterInfoFragment)
        // The gas contract's meter history lists the original meter, a later one from the data,
        // and the new one last.
        assertEquals(listOf("G654321", "G111111", "G777777"), rows("ZMeterHistorySet").filter { it["VERTRAG"].asString == "2000124" }.map { it["METER_ID"].asString })
        app.click(R.id.btnConfirm)
        assertTrue("${app.screen}", app.screen is ConfirmAddConsumptionFragment)
    }

    @Test
    fun scannedStateFillsTheInitialReadingAndTheScannerRefusesWithoutLicence() {
        openInitialReading()
        // nothing in the app opens the scan result screen first; it is put over the initial reading as the scanner would
        app.main.navigate(ConfirmOcrReadingFragment.newInstance("Stav plynoměru", "4321", false, true), null, true)
        app.idle()
        app.click(R.id.btnConfirm)
        assertTrue("${app.screen}", app.screen is AddFirstConsumptionFragment)
        // Confirming hands 4321 back into the initial reading form.
        assertEquals("4321", text(R.id.txtValue))

        app.main.navigate(ConfirmOcrReadingFragment.newInstance("Stav plynoměru", "4321", false, true), null, true)
        app.idle()
        // Rescan opens the scanner, whose setup fails here and shows the error dialog.
        app.click(R.id.btnRescan)
        assertTrue("${app.screen}", app.screen is OcrMeterFragment)
        assertEquals("Chyba! Nepodařilo se inicializovat ocr", dialogText())
    }

    @Test
    fun scanActionOfTheReadingFormOpensTheScannerWhichRefusesWithoutLicence() {
        openReadingTypes("Plyn")
        app.click(R.id.btnControlReading)
        app.click(R.id.btnScan)
        assertTrue("${app.screen}", app.screen is OcrMeterFragment)
        assertEquals("Chyba! Nepodařilo se inicializovat ocr", dialogText())
        // After the error is dismissed and the scanner left, the form's value must still be empty.
        dialog().dismiss()
        app.main.onBackPressed()
        app.idle()
        assertTrue("${app.screen}", app.screen is AddConsumptionFragment)
        assertEquals("", text(R.id.txtValue))
    }
}
