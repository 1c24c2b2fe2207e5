/*
 * Checks the first screens a user meets, driving the app through AppHarness. A plain launch must
 * open the walkthrough with a laid-out pager. With onboarding skipped, login leads through the
 * lock-method choice to the dashboard, and each bottom-navigation item must then show its own
 * fragment. The harness is stopped after every test.
 */
package cz.mitabex.innosvet

import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.DocumentsMenuFragment
import cz.mitabex.innosvet.fragment.MoreMenuFragment
import cz.mitabex.innosvet.fragment.PaymentMenuFragment
import cz.mitabex.innosvet.fragment.login.LoginMethodFragment
import cz.mitabex.innosvet.fragment.login.PasswordLoginFragment
import cz.mitabex.innosvet.fragment.messages.MessagesFragment
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    @Test
    fun launcherStartShowsTheWalkthroughFirst() {
        app.launch()
        assertTrue(app.screen is OnBoardingFragment)
        // A height above zero shows the pager was measured and laid out, not merely inflated.
        assertTrue(app.view<android.view.View>(R.id.viewPager).height > 0)
    }

    @Test
    fun everyBottomTabOpensItsScreenForASignedInCustomer() {
        app.skipOnboarding().launch()
        assertTrue(app.screen is PasswordLoginFragment)
        app.login("jan.novak@example.cz", "Heslo1234")
        assertTrue("${app.screen}", app.screen is LoginMethodFragment)
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        val tabs = app.view<BottomNavigationView>(R.id.bottomNavigation)
        for ((item, screen) in listOf(R.id.action_payment to PaymentMenuFragment::class, R.id.action_documents to DocumentsMenuFragment::class,
                R.id.action_messages to MessagesFragment::class, R.id.action_more to MoreMenuFragment::class, R.id.action_home to DashboardFragment::class)) {
            // Setting selectedItemId goes through the same selection listener as a tap, and idle
            // lets the fragment transaction finish before the check. The list ends on home, so
            // returning to the dashboard is checked too.
            tabs.selectedItemId = item
            app.idle()
            assertTrue("$item: ${app.screen}", screen.isInstance(app.screen))
        }
    }
}
