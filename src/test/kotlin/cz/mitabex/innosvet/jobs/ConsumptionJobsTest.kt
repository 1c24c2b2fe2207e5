package cz.mitabex.innosvet.jobs

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import cz.mitabex.innosvet.data.UserData
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsumptionJobsTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    private fun card(text: String): View {
        val list = app.view<RecyclerView>(R.id.recycler)
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i); list.measure(0, 0); list.layout(0, 0, list.width, list.height); app.idle(2)
            for (c in 0 until list.childCount) if (app.texts(list.getChildAt(c)).any { it.contains(text) }) return list.getChildAt(c)
        }
        error("no card $text: " + app.texts())
    }

    private fun show(label: String) {
        println("$label ${app.screen} ${app.texts()}")
        ShadowDialog.getLatestDialog()?.let { println("  DIALOG ${it.isShowing} ${app.texts(it.window!!.decorView)}") }
    }

    @Test
    fun exploreGas() {
        app.skipOnboarding().launch()
        app.login("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnContinue)
        val list = app.view<RecyclerView>(R.id.recycler)
        println("items ${list.adapter!!.itemCount}")
        card("Plyn").findViewById<View>(R.id.btnConsumption).performClick(); app.idle()
        show("R1gas")
        app.click(R.id.btn_redings)
        show("R7gas")
        println("btns add=${app.view<View>(R.id.btnAddReading).visibility} ctl=${app.view<View>(R.id.btnControlReading).isEnabled} inv=${app.view<View>(R.id.btnInvoiceReading).visibility}/${app.view<View>(R.id.btnInvoiceReading).isEnabled}")
        app.click(R.id.btnControlReading)
        show("ctl")
        app.type(R.id.txtValue, "7000")
        app.click(R.id.btnContinue)
        show("confirm-low")
        app.main.onBackPressed(); app.idle()
        app.type(R.id.txtValue, "13000")
        app.click(R.id.btnContinue)
        show("confirm-warn")
        app.main.onBackPressed(); app.idle()
        app.type(R.id.txtValue, "7500")
        app.click(R.id.btnContinue)
        show("confirm-ok")
        app.click(R.id.btnAccept)
        show("added")
        app.click(R.id.btnDone)
        show("done")
    }

    @Test
    fun exploreSensor() {
        app.skipOnboarding().launch()
        app.login("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnContinue)
        card("Byt Praha").findViewById<View>(R.id.btnConsumption).performClick(); app.idle()
        show("R1")
        app.click(R.id.btn_redings)
        app.click(R.id.btnControlReading)
        show("R8")
        app.click(R.id.btnAccept)
        show("added")
        app.click(R.id.btnDone)
        show("done")
        println("stack " + app.main.supportFragmentManager.backStackEntryCount + " " + (0 until app.main.supportFragmentManager.backStackEntryCount).map { app.main.supportFragmentManager.getBackStackEntryAt(it).name })
    }

    @Test
    fun exploreFirst() {
        app.skipOnboarding().launch()
        app.login("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnContinue)
        card("Plyn").findViewById<View>(R.id.btnConsumption).performClick(); app.idle()
        app.click(R.id.btn_redings)
        app.click(R.id.btnInvoiceReading)
        show("dialog")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog?)?.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.performClick()
        app.idle()
        show("R10")
        app.type(R.id.txtValue, "3000")
        app.click(R.id.btnContinue)
        show("confirm")
        app.click(R.id.btnAccept)
        show("added")
    }

    @Test
    fun exploreLocal() {
        val user = UserData().apply { save() }
        val point = SupplyPoint(user).apply { setContractId("petra.svobodova@example.cz"); setName("Chata"); setState(SupplyPoint.STATE_ACTIVE); setActive(true); save() }
        Reading(point).apply { date = System.currentTimeMillis() - 40L * 86400000; value = 1200f; save() }
        Reading(point).apply { date = System.currentTimeMillis() - 10L * 86400000; value = 1300f; save() }
        app.skipOnboarding().launch()
        app.login("petra.svobodova@example.cz", "Heslo5678")
        show("login")
        app.click(R.id.btnContinue)
        show("dash")
        app.click(R.id.btnDetail)
        show("R3")
        app.click(R.id.btnAddConsumption)
        show("add")
        app.type(R.id.txtValue, "1350")
        app.click(R.id.btnContinue)
        show("confirm")
        app.click(R.id.btnAccept)
        show("added")
        println(Reading.getForSupplyPoint(point).map { it.value })
    }
}
