/*
 * Drives the app through a Robolectric harness to check contract screens end to end: signing in,
 * opening a dashboard card, then asserting on fragments, shown texts and the request bodies the
 * harness records from its stub backend. Each test gets its own harness from the field
 * initializer, and the harness is stopped after the test, so no state carries over between tests.
 * The helpers open a card by the class of its view holder, tap a shown text by exact match, or
 * pick a street suggestion. Each helper ends by idling the harness, so the next assertion sees the
 * settled screen. The card order, names, numbers and GUIDs asserted here all come from the stub
 * data.
 */
package cz.mitabex.innosvet.jobs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DocumentsFragment
import cz.mitabex.innosvet.fragment.address.ChangeAddressFragment
import cz.mitabex.innosvet.fragment.address.ConfirmAddressChangedFragment
import cz.mitabex.innosvet.fragment.address.ConfirmPermanentAddressChangedFragment
import cz.mitabex.innosvet.fragment.contract.CommodityContractFragment
import cz.mitabex.innosvet.fragment.contract.ContractInActivationDetailFragment
import cz.mitabex.innosvet.fragment.contract.ContractValidityFragment
import cz.mitabex.innosvet.fragment.contract.NonCommodityContractFragment
import cz.mitabex.innosvet.fragment.contract.OmRenamedFragment
import cz.mitabex.innosvet.fragment.contract.SensorInfoFragment
import cz.mitabex.innosvet.fragment.help.ContactsFragment
import dashboard.holder.ContractViewHolder
import dashboard.holder.NonCommodityViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContractJobsTest {
    /**
     * JUnit creates a new instance for every test, so every test gets a fresh harness, and stop()
     * in the After method shuts it down.
     */
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    private fun string(id: Int) = app.main.getString(id)

    /** Signs in and taps the nth dashboard card of the holder type. */
    private fun openCard(holder: Class<*>, nth: Int = 0, email: String = "jan.novak@example.cz", password: String = "Heslo1234") {
        app.signIn(email, password)
        val recycler = app.view<RecyclerView>(R.id.recycler)
        // Scans every adapter position because a holder exists only for laid-out rows: each
        // position is scrolled into view and idled before its holder is checked against the wanted
        // class. Matching positions are kept in order and nth picks among them, so nth = 1 is the
        // second card of that holder type; too few matches throw IndexOutOfBoundsException.
        val position = (0 until recycler.adapter!!.itemCount).filter {
            recycler.scrollToPosition(it); app.idle(2); holder.isInstance(recycler.findViewHolderForAdapterPosition(it))
        }[nth]
        // The scan leaves the list scrolled to its last row, so the chosen position must be
        // scrolled back into view before its holder can be clicked.
        recycler.scrollToPosition(position)
        app.idle(2)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        app.idle()
    }

    /** Taps the shown text, as the user does. */
    private fun tap(text: String, root: View = app.main.window.decorView) {
        // Depth-first search that skips hidden subtrees, so text in an invisible view or in a
        // screen behind the current one never matches. The first shown TextView whose whole text
        // equals the argument wins.
        fun find(view: View): View? = when {
            !view.isShown -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Fails with a NullPointerException when no shown view carries the text.
        find(root)!!.performClick()
        app.idle()
    }

    /** Types a street, picks the first suggestion the address service returns. */
    private fun pickStreet(typed: String) {
        val street = app.view<AutoCompleteTextView>(R.id.etStreet)
        street.setText(typed)
        app.idle()
        // Calls the listener directly with position 0 and a null parent and view, so the result
        // depends only on what the listener takes from index 0 of the suggestions filtered for the
        // typed text.
        street.onItemClickListener.onItemClick(null, null, 0, 0)
        app.idle()
    }

    @Test
    fun commodityContractDetailShowsCustomerDeviceAndStatusAndRevealsTheEan() {
        openCard(ContractViewHolder::class.java)
        assertTrue("${app.screen}", app.screen is CommodityContractFragment)
        assertEquals("Jan Novák", app.text(R.id.customerName).trim())
        assertEquals("1000123", app.text(R.id.customerNumber))
        assertEquals("Dlouhá 12, 11000 Praha", app.text(R.id.correspondenceAddress))
        assertEquals("E123456", app.text(R.id.txtMeters))
        assertEquals("jednotarif", app.text(R.id.txtTariff))
        assertEquals("Aktivní", app.text(R.id.txtStatusHeader))
        // The EAN stays hidden until its reveal link is tapped; after that, the activity's eans
        // map also holds it under the contract id.
        assertFalse(app.view<View>(R.id.txtEan).isShown)
        app.click(R.id.txtShowEan)
        assertEquals("859182400100200300", app.text(R.id.txtEan))
        assertTrue(app.view<View>(R.id.txtEan).isShown)
        assertEquals("859182400100200300", app.main.eans["2000123"])
        // The action button sits inside the status view, so it is looked up there rather than
        // through the harness by id.
        app.view<View>(R.id.statusView).findViewById<View>(R.id.btnStatusAction).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is DocumentsFragment)
        assertTrue(app.texts().toString(), "Smlouva o dodávce elektřiny" in app.texts())
    }

    @Test
    fun sensorContractShowsTheSignalDialsItsHotlineAndExplainsTheSensor() {
        openCard(NonCommodityViewHolder::class.java, email = "tomas.maly@example.cz", password = "Heslo1122")
        assertTrue("${app.screen}", app.screen is NonCommodityContractFragment)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Senzor spotřeby", "SN0791", "Baterie v pořádku")))
        // Advances the main looper clock by 300 ms; the checks on the signal image's visibility
        // and drawable are made only after that time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val signal = app.view<ImageView>(R.id.imgSignal)
        assertTrue(signal.isShown)
        assertEquals(R.drawable.senzor_signal_4, shadowOf(signal.drawable).createdFromResId)
        // The same button id leads to different places: on the contract screen it starts a dial
        // intent, and on the sensor info screen it opens the contacts screen.
        app.click(R.id.btn_contract_payment)
        assertEquals("tel:800000001", shadowOf(app.main).nextStartedActivity.data.toString())
        signal.performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is SensorInfoFragment)
        app.click(R.id.btn_contract_payment)
        assertTrue("${app.screen}", app.screen is ContactsFragment)
    }

    @Test
    fun supplyPointRenameChecksTheNameAndRenamesItAtTheBackend() {
        openCard(ContractViewHolder::class.java)
        app.click(R.id.changeOmName)
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(R.id.etTitle)
        assertEquals("Byt Praha", title.text.toString())
        // Both names are rejected with the same validation message, one for its length and one for
        // its angle brackets; after each, the renamed screen must not open.
        for (bad in listOf("Byt v Praze na Starém Městě", "Byt <Praha>")) {
            title.text = bad
            dialog.findViewById<View>(R.id.btnOk).performClick()
            app.idle()
            assertEquals(string(R.string.validation_error_om_name), app.dialogMessage())
            assertFalse(app.screen is OmRenamedFragment)
        }
        // Surrounding spaces are accepted and dropped, so the request body must carry the name
        // without them.
        title.text = "  Byt u parku  "
        dialog.findViewById<View>(R.id.btnOk).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is OmRenamedFragment)
        assertTrue(app.backend("sap/ContractSet").contains("\"VSTELLE_NAME\":\"Byt u parku\""))
    }

    @Test
    fun nonCommodityContractShowsItsServicesWithoutChangeLinks() {
        openCard(NonCommodityViewHolder::class.java)
        assertTrue("${app.screen}", app.screen is NonCommodityContractFragment)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Asistenční služby", "Servis kotle", "Asistence Plus", "Stav služby")))
        assertFalse(app.view<View>(R.id.changeMailAddress).isShown)
        assertFalse(app.view<View>(R.id.changePermanentAddress).isShown)
    }

    @Test
    fun contractInActivationShowsItsStartAndProgress() {
        openCard(ContractViewHolder::class.java, 1, "tomas.maly@example.cz", "Heslo1122")
        assertTrue("${app.screen}", app.screen is ContractInActivationDetailFragment)
        // The date text uses a non-breaking space, which is turned into a plain space before
        // comparing.
        assertEquals("1. 1. 2027", app.text(R.id.statusStart).replace('\u00a0', ' '))
        val steps = app.view<ViewGroup>(R.id.statusContainer)
        // There are seven step rows. Each row fills a different text view for its state, so index
        // 1 is read from statusText, index 2 from statusCurrentText and index 3 from
        // statusFutureText.
        assertEquals(7, steps.childCount)
        assertEquals("Čeká na distributora", steps.getChildAt(2).findViewById<TextView>(R.id.statusCurrentText).text.toString())
        assertEquals(string(R.string.page_contract_activation_step_2), steps.getChildAt(1).findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(string(R.string.page_contract_activation_step_4), steps.getChildAt(3).findViewById<TextView>(R.id.statusFutureText).text.toString())
    }

    @Test
    fun contractValidityQuestionOrdersACallBackAndReportsAFailure() {
        openCard(ContractViewHolder::class.java)
        tap("Platnost smlouvy")
        assertTrue("${app.screen}", app.screen is ContractValidityFragment)
        app.click(R.id.btnCall)
        assertEquals(string(R.string.page_contract_detail_dueDate_success), app.dialogMessage())
        val sent = app.backend("sap/ActivitySet")
        assertTrue(sent, sent.contains("CMB5app") && sent.contains("859182400100200300"))
        // Stopping the stub server can't be undone within the test, so the success case must run
        // first; the second call then gets no answer and shows the failure message.
        app.server.stop(0)
        app.click(R.id.btnCall)
        assertEquals(string(R.string.page_contract_detail_dueDate_failure), app.dialogMessage())
    }

    @Test
    fun correspondenceAddressChangeSuggestsStreetsAndChangesEveryChosenContract() {
        openCard(ContractViewHolder::class.java)
        app.click(R.id.changeMailAddress)
        assertTrue("${app.screen}", app.screen is ChangeAddressFragment)
        assertTrue(app.text(R.id.et_old_address).endsWith("Dlouhá 12, 11000 Praha"))
        // Next stays disabled until a street suggestion has filled the city and postal code.
        assertFalse(app.view<View>(R.id.btnNext).isEnabled)
        pickStreet("Krá")
        assertEquals("Brno", app.text(R.id.etCity))
        assertEquals("60200", app.text(R.id.etPostalCode))
        assertTrue(app.view<View>(R.id.btnNext).isEnabled)
        // Ticking the P.O. box option disables Next until a box number is typed. The second click
        // unticks the option, so the box number is not sent, as the PO_BOX_NEW check below
        // expects.
        app.click(R.id.cbPOBox)
        assertFalse(app.view<View>(R.id.btnNext).isEnabled)
        app.type(R.id.etPOBox, "45")
        app.click(R.id.cbPOBox)
        // Taps the check mark on the first contract row; after this tap, both contract GUIDs are
        // expected to receive the new address.
        app.view<ViewGroup>(R.id.contract_container).getChildAt(0).findViewById<View>(R.id.imgCheck).performClick()
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is ConfirmAddressChangedFragment)
        assertTrue(app.texts().toString(), app.texts().any { it.contains("Byt Praha, Plyn") })
        for (guid in listOf("G2000123", "G2000124"))
            assertTrue(guid, app.backend("sap/ContractsSet(ITEM_GUID='$guid')").contains("Krátká 5, 60200 Brno"))
        assertTrue(app.backend("sap/ActivitySet").contains("CADDR"))
        assertFalse(app.backend("sap/ActivitySet").contains("PO_BOX_NEW"))
        // Confirming returns to the address form rather than to the dashboard.
        app.click(R.id.btnConfirm)
        assertTrue("${app.screen}", app.screen is ChangeAddressFragment)
    }

    @Test
    fun streetTypedByHandUpToASuggestedStreetIsSentWhole() {
        openCard(ContractViewHolder::class.java)
        app.click(R.id.changeMailAddress)
        // Idling after the partial text lets suggestions for it arrive before the full street name
        // is typed over it. The form must then send the whole typed name rather than a suggestion.
        app.type(R.id.etStreet, "Krátk")
        app.idle()
        app.type(R.id.etStreet, "Krátká")
        app.type(R.id.etNumber, "5")
        app.type(R.id.etCity, "Brno")
        app.type(R.id.etPostalCode, "60200")
        app.click(R.id.btnNext)
        assertTrue(app.backend("sap/ContractsSet(ITEM_GUID='G2000123')").contains("Krátká 5, 60200 Brno"))
    }

    @Test
    fun addressTappedInTheNarrowedSuggestionsFillsTheForm() {
        openCard(ContractViewHolder::class.java)
        for (form in listOf(R.id.changeMailAddress, R.id.changePermanentAddress)) {
            app.click(form)
            val street = app.view<AutoCompleteTextView>(R.id.etStreet)
            street.setText("Dlou")
            app.idle()
            (street.adapter as Filterable).filter.filter("Dlouhá 4")
            app.idle()
            street.onItemClickListener.onItemClick(null, null, 0, 0)
            app.idle()
            assertEquals("40", app.text(R.id.etNumber))
            // Going back after each form lets the next loop pass open the other form from the
            // contract screen.
            app.main.onBackPressedDispatcher.onBackPressed()
            app.idle()
        }
    }

    @Test
    fun permanentAddressChangeNeedsConsentAndAPhotoAndSendsThem() {
        openCard(ContractViewHolder::class.java)
        app.click(R.id.changePermanentAddress)
        pickStreet("Dlouhá 4")
        assertEquals("Praha", app.text(R.id.etCity))
        // Next needs both the consent check and an attached file; each is added in turn, so a
        // single missing one still keeps Next disabled.
        assertFalse(app.view<View>(R.id.btnNext).isEnabled)
        app.click(R.id.imgCheck2)
        assertFalse(app.view<View>(R.id.btnNext).isEnabled)
        app.click(R.id.btnAddFile)
        assertTrue(app.view<View>(R.id.btnNext).isEnabled)
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is ConfirmPermanentAddressChangedFragment)
        val sent = app.backend("sap/ActivitySet")
        // Only the first 300 characters of the body are used as the failure message.
        assertTrue(sent.take(300), sent.contains("CADDT") && sent.contains("Příloha OP") && sent.contains("Dlouhá"))
    }
}
