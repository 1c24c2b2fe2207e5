package scratch

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TabBackScratchTest {
    private val app = AppHarness()
    @After fun stop() = app.stop()

    private fun go(button: Int, tab: Int) {
        app.skipOnboarding().launch()
        app.login("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnContinue)
        app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.action_documents
        app.idle()
        app.click(button)
        app.view<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
        app.idle()
        val t = app.view<TabLayout>(R.id.tabs)
        println("DUMP tabs vis=${t.visibility} laid=${t.isLaidOut} child0=${t.getChildAt(0)} vis0=${t.getChildAt(0).visibility} count=${t.childCount} sel=${t.selectedTabPosition}")
        app.main.onBackPressed()
        app.idle()
        println("SCREEN ${app.screen}")
    }

    @Test fun energyThenServices() = go(R.id.btnEnergy, 1)
    @Test fun servicesThenEnergy() = go(R.id.btnServices, 0)
    @Test fun paymentsThenOther() = go(R.id.btnPayments, 1)
}
