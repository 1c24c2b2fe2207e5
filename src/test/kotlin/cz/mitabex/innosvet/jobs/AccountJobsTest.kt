/*
 * Drives account, contact, settings and deletion flows end to end through AppHarness, which signs
 * in against the backend stub, types, clicks and runs the main looper. Helpers open the toolbar
 * identity popup and press one of its buttons, switch bottom tabs, and click the first
 * RecyclerView row of a given holder type. addJanasAccount chains sign-in, the account list, a
 * customer number and the code the stub sent. Checks read the current fragment, visible texts,
 * dialog messages, requests recorded by the stub, and the stored LoginCredentials lock method.
 * Every test ends with app.stop().
 */
package cz.mitabex.innosvet.jobs

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AccountsAdapter
import app.datastore.SharedPrefsDataStore
import app.login.LoginCredentials
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.LoadActivity
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.SettingsFragment
import cz.mitabex.innosvet.fragment.accounts.AccountDetailFragment
import cz.mitabex.innosvet.fragment.accounts.AccountsFragment
import cz.mitabex.innosvet.fragment.accounts.AddAccountFragment
import cz.mitabex.innosvet.fragment.accounts.AddAccountStep2Fragment
import cz.mitabex.innosvet.fragment.accounts.AddLocalAccountFragment
import cz.mitabex.innosvet.fragment.accounts.ChangeContactsFragment
import cz.mitabex.innosvet.fragment.accounts.ChangeIdentityContactDetailsFragment
import cz.mitabex.innosvet.fragment.accounts.ConfirmAccountAddedFragment
import cz.mitabex.innosvet.fragment.accounts.ConfirmContactChangedFragment
import cz.mitabex.innosvet.fragment.accounts.ConfirmContactsChangedFragment
import cz.mitabex.innosvet.fragment.accounts.ConfirmLocalAccountAddedFragment
import cz.mitabex.innosvet.fragment.accounts.DeleteAccountAlertFragment
import cz.mitabex.innosvet.fragment.accounts.DeleteAccountInfoFragment
import cz.mitabex.innosvet.fragment.accounts.DeletedAccountFragment
import cz.mitabex.innosvet.fragment.contract.CommodityContractFragment
import cz.mitabex.innosvet.fragment.elko.ElkoFragment
import cz.mitabex.innosvet.fragment.elko.ElkoTipFragment
import cz.mitabex.innosvet.fragment.login.LoginMethodFragment
import cz.mitabex.innosvet.fragment.login.PinLoginFragment
import cz.mitabex.innosvet.util.ParamKey
import dashboard.holder.ContractViewHolder
import dashboard.holder.LocalAccountHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    /**
     * A getter rather than a stored value, so each read builds LoginCredentials fresh from shared
     * preferences and sees the lock method stored last.
     */
    private val credentials get() = LoginCredentials(SharedPrefsDataStore(RuntimeEnvironment.getApplication()))

    private fun string(id: Int) = app.main.getString(id)

    /** A button of the identity popup (toolbar R.id.action_identity). */
    private fun identityMenu(button: Int) {
        // The menu item is faked with RoboMenuItem, so no inflated toolbar menu is needed. The
        // popup it opens is then found as Robolectric's latest popup window.
        app.main.onOptionsItemSelected(RoboMenuItem(R.id.action_identity))
        app.idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(button).performClick()
        app.idle()
    }

    private fun tab(item: Int) {
        app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        app.idle()
    }

    /** Clicks the view (or the row itself) in the first list row held by the given holder type. */
    private fun clickRow(list: Int, holder: Class<*>, button: Int? = null) {
        val recycler = app.view<RecyclerView>(list)
        // Only attached children are searched, so the wanted row must already be on screen. first
        // throws NoSuchElementException when no row has that holder type.
        val row = (0 until recycler.childCount).map { recycler.getChildViewHolder(recycler.getChildAt(it)) }.first { holder.isInstance(it) }.itemView
        (button?.let { row.findViewById<View>(it) } ?: row).performClick()
        app.idle()
    }

    private fun accounts() {
        app.signIn()
        identityMenu(R.id.btnAccounts)
    }

    /** Jan adds Jana's customer account 1000456 with the code sent to her, up to the confirmation. */
    private fun addJanasAccount() {
        accounts()
        app.click(R.id.btnAdd)
        app.type(R.id.txtInput, "1000456")
        app.click(R.id.submitButton)
        app.type(R.id.txtCode, app.sentCode())
        app.click(R.id.btnNext)
    }

    /**
     * The defaults sign in the account whose name, email and lock method the settings tests
     * assert.
     */
    private fun settings(email: String = "jan.novak@example.cz", password: String = "Heslo1234") {
        app.signIn(email, password)
        identityMenu(R.id.btnSettings)
    }

    private fun addLocalAccount(name: String) {
        app.type(R.id.etOMName, name)
        app.click(R.id.btnGas)
        app.click(R.id.btnNext)
    }

    @Test
    fun accountsListTheCustomersIdentities() {
        accounts()
        assertTrue("${app.screen}", app.screen is AccountsFragment)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Jan Novák", "Dlouhá 12, Praha 1")))
    }

    @Test
    fun accountDetailShowsTheIdentityAndOpensItsContracts() {
        accounts()
        clickRow(R.id.recyclerView, AccountsAdapter.ItemViewHolder::class.java)
        assertTrue("${app.screen}", app.screen is AccountDetailFragment)
        assertEquals("Jan Novák", app.text(R.id.identityName))
        assertEquals("Dlouhá 12, Praha 1", app.text(R.id.shortAddress))
        val rows = app.view<android.widget.LinearLayout>(R.id.contractsContainer)
        assertEquals(3, rows.childCount)
        rows.getChildAt(0).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is CommodityContractFragment)
    }

    @Test
    fun addingACustomerAccountSendsACodeToTheCustomerAndLinksTheAccount() {
        accounts()
        app.click(R.id.btnAdd)
        assertTrue("${app.screen}", app.screen is AddAccountFragment)
        // The five-digit number is refused and the flow stays on the first step. The seven-digit
        // number then moves on to the code step.
        app.type(R.id.txtInput, "10004")
        app.click(R.id.submitButton)
        assertTrue("${app.screen}", app.screen is AddAccountFragment)
        app.type(R.id.txtInput, "1000456")
        app.click(R.id.submitButton)
        assertTrue("${app.screen}", app.screen is AddAccountStep2Fragment)
        // The recipient address is shown masked, with only its start and domain readable.
        assertEquals("jana.n***@example.cz", app.text(R.id.txtRecipient))
        val code = app.sentCode()
        // A two-character code keeps btnNext disabled. Only the full code sent by the stub enables
        // it.
        app.type(R.id.txtCode, "12")
        assertFalse(app.view<View>(R.id.btnNext).isEnabled)
        app.type(R.id.txtCode, code)
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is ConfirmAccountAddedFragment)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Jana Nováková", "1000456")))
        // The linked identity joins the view model's list, giving two.
        assertEquals(2, app.main.viewModel.identities!!.size)
    }

    @Test
    fun switchingIdentityAfterAddingAnAccountSelectsTheHomeTab() {
        addJanasAccount()
        tab(R.id.action_messages)
        val viewModel = app.main.viewModel
        // Picks whichever identity is not selected, so the test does not depend on list order. The
        // switch is made while the messages tab is open, and navigation must return to home.
        viewModel.selectedIdentity.value = viewModel.identities!!.first { it != viewModel.selectedIdentity.value }
        app.idle()
        assertEquals(R.id.action_home, app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
    }

    @Test
    fun confirmedAccountLeadsToTheEInvoicingTipUnlessInvoicesGoToTheApp() {
        addJanasAccount()
        // For this account, btnStart on the confirmation screen leads to the e-invoicing tip.
        app.click(R.id.btnStart)
        assertTrue("${app.screen}", app.screen is ElkoTipFragment)
    }

    @Test
    fun localSupplyPointNeedsANameACommodityAndAFullPostalCode() {
        app.signIn("petra.svobodova@example.cz", "Heslo5678")
        // The action button inside the local-account row, not the row itself, opens the form.
        clickRow(R.id.recycler, LocalAccountHolder::class.java, R.id.btnAction)
        assertTrue("${app.screen}", app.screen is AddLocalAccountFragment)
        // Errors come one at a time in a dialog. A missing name and a missing commodity both
        // report bad_name, then a three-digit postal code reports bad_psc, and a five-digit code
        // is accepted.
        app.click(R.id.btnNext)
        assertEquals(string(R.string.bad_name), app.dialogMessage())
        app.type(R.id.etOMName, "Chalupa")
        app.click(R.id.btnNext)
        assertEquals(string(R.string.bad_name), app.dialogMessage())
        app.click(R.id.btnEl)
        app.type(R.id.etPsc, "123")
        app.click(R.id.btnNext)
        assertEquals(string(R.string.bad_psc), app.dialogMessage())
        app.type(R.id.etPsc, "54301")
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is ConfirmLocalAccountAddedFragment)
    }

    @Test
    fun addedSupplyPointsCanBeFollowedByAnotherAndThenShowOnTheDashboard() {
        app.signIn("petra.svobodova@example.cz", "Heslo5678")
        clickRow(R.id.recycler, LocalAccountHolder::class.java, R.id.btnAction)
        addLocalAccount("Chalupa")
        // btnAddAnother returns to the form for a second point. btnConfirm ends on the dashboard,
        // where both names must be listed.
        app.click(R.id.btnAddAnother)
        assertTrue("${app.screen}", app.screen is AddLocalAccountFragment)
        addLocalAccount("Garáž")
        app.click(R.id.btnConfirm)
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Chalupa", "Garáž")))
    }

    @Test
    fun contactChangeChecksEmailAndPhoneAndStoresThemAtTheBackend() {
        app.signIn()
        tab(R.id.action_more)
        app.click(R.id.btnChangeContacts)
        assertTrue("${app.screen}", app.screen is ChangeContactsFragment)
        // Three rejected inputs, each with its expected message: an email with a hyphen before the
        // at sign, then phone numbers of eight and ten digits.
        for ((email, phone, error) in listOf(Triple("jan-@example.cz", "", R.string.validation_error_email),
                Triple("", "60111122", R.string.page_changeContact_phoneNumberError), Triple("", "6011112222", R.string.page_changeContact_phoneNumberError))) {
            app.type(R.id.etEmail, email)
            app.type(R.id.etPhone, phone)
            app.click(R.id.btnAccept)
            assertEquals(string(error), app.dialogMessage())
        }
        // Nine digits typed with spaces are accepted and shown as +420 followed by the digits with
        // no spaces. The confirmation still lists the account's current email even though the
        // email field was last typed empty.
        app.type(R.id.etPhone, "601 111 222")
        app.click(R.id.btnAccept)
        assertTrue("${app.screen}", app.screen is ConfirmContactChangedFragment)
        assertEquals(listOf("jan.novak@example.cz", "+420601111222"), listOf(app.text(R.id.txtLine1), app.text(R.id.txtLine2)))
        app.click(R.id.btnConfirm)
        tab(R.id.action_more)
        app.click(R.id.btnChangeContacts)
        // Reopening the form shows the new number as not yet verified, so the change was kept
        // after confirming.
        assertEquals("+420601111222", app.text(R.id.tvPhoneNotVerified))
    }

    @Test
    fun nameChangeRequestSendsOldAndNewNames() {
        settings()
        app.click(R.id.btnChangeContactDetails)
        assertEquals("Jan Novák", app.text(R.id.txtName))
        // A one-letter first name keeps btnNext disabled even with a surname filled in; "Jan" then
        // enables it.
        app.type(R.id.etName, "J")
        app.type(R.id.etSureName, "Nový")
        assertFalse(app.view<View>(R.id.btnNext).isEnabled)
        app.type(R.id.etName, "Jan")
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is ConfirmContactsChangedFragment)
        assertEquals(listOf("Jan Novák", "Jan Nový"), listOf(app.text(R.id.txtName), app.text(R.id.txtNewName)))
        // The traffic recorded for this path is checked as text: it must contain INAME and the new
        // surname in quotes.
        val sent = app.backend("sap/ActivitySet")
        assertTrue(sent, sent.contains("INAME") && sent.contains("\"Nový\""))
    }

    @Test
    fun holderNameChangeNeedsConsentAndAPhotoAndSendsThem() {
        app.signIn()
        clickRow(R.id.recycler, ContractViewHolder::class.java)
        assertTrue("${app.screen}", app.screen is CommodityContractFragment)
        app.click(R.id.changeAddress)
        assertTrue("${app.screen}", app.screen is ChangeIdentityContactDetailsFragment)
        app.type(R.id.etName, "Jan")
        app.type(R.id.etSureName, "Nový")
        // Ticking the consent alone leaves btnNext disabled. It becomes enabled only once
        // btn_files has added an attachment.
        app.click(R.id.imgCheck2)
        assertFalse(app.view<View>(R.id.btnNext).isEnabled)
        app.click(R.id.btn_files)
        assertTrue(app.view<View>(R.id.btnNext).isEnabled)
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is ConfirmContactsChangedFragment)
        assertTrue(app.texts().toString(), app.texts().contains("Jan Nový"))
        val sent = app.backend("sap/ActivitySet")
        // The failure message is cut to the first 300 characters. The check needs LNAME and the
        // attachment label.
        assertTrue(sent.take(300), sent.contains("LNAME") && sent.contains("Příloha OP"))
    }

    @Test
    fun deletionInfoAppearsOnTheSecondTapAndDisagreeingGoesBack() {
        settings()
        // The first tap only reveals the info text below. The second tap opens
        // DeleteAccountInfoFragment.
        app.click(R.id.txtDeleteAccount)
        assertTrue(app.view<View>(R.id.txtDeleteAccountInfo).isShown)
        app.click(R.id.txtDeleteAccount)
        assertTrue("${app.screen}", app.screen is DeleteAccountInfoFragment)
        assertTrue(app.view<View>(R.id.container).isShown)
        app.click(R.id.elko_disagree)
        assertTrue("${app.screen}", app.screen is SettingsFragment)
    }

    @Test
    fun deletionWithInvoicesInTheAppAsksToChangeTheirDeliveryFirst() {
        app.signIn("marie.horakova@example.cz", "Heslo2468")
        // This user is shown the conditions after sign-in, and they are accepted before the
        // identity menu is used.
        app.click(R.id.CHECKBOX)
        app.click(R.id.BUTTON_CONTINUE_CONDITIONS)
        identityMenu(R.id.btnSettings)
        repeat(2) { app.click(R.id.txtDeleteAccount) }
        assertTrue("${app.screen}", app.screen is DeleteAccountAlertFragment)
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is ElkoFragment)
        // ElkoFragment must open with ITEM set to I, and the view model must be in demo mode.
        assertEquals("I", app.screen!!.requireArguments().getString(ParamKey.ITEM.name))
        assertTrue(app.main.viewModel.demoMode)
    }

    @Test
    fun deletedAccountIsGoneAtTheBackendAndTheUserLoggedOut() {
        settings()
        repeat(2) { app.click(R.id.txtDeleteAccount) }
        app.click(R.id.btnNext)
        assertTrue("${app.screen}", app.screen is DeletedAccountFragment)
        assertEquals("jan.novak@example.cz", app.text(R.id.txtEmailValue))
        app.click(R.id.btnConfirm)
        // Confirming restarts at LoadActivity and clears the stored lock method to NONE. A new
        // sign-in is then refused because the account is gone.
        assertEquals(LoadActivity::class.java.name, shadowOf(app.main).nextStartedActivity.component!!.className)
        assertEquals(LoginCredentials.LockMethod.NONE, credentials.method)
        app.signIn()
        assertEquals("Uživatel není přihlášen", app.dialogMessage())
    }

    @Test
    fun settingsShowTheUserTheLockMethodAndDarkMode() {
        settings()
        assertTrue("${app.screen}", app.screen is SettingsFragment)
        assertEquals("Jan Novák", app.text(R.id.txtUserName))
        assertEquals("jan.novak@example.cz", app.text(R.id.txtUserEmail))
        // After a password sign-in the lock method reads as password, and the dark-mode button is
        // not selected.
        assertEquals(string(R.string.page_login_switch_password), app.text(R.id.txtLoginMethod))
        assertFalse(app.view<View>(R.id.btnDarkMode).isSelected)
    }

    @Test
    fun lockMethodChangeFromSettingsSetsUpAPinWithTheLoginPassword() {
        settings()
        app.click(R.id.btnLoginMethod)
        assertTrue("${app.screen}", app.screen is LoginMethodFragment)
        assertEquals(LoginCredentials.LockMethod.NONE, credentials.method)
        app.click(R.id.btnPin)
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is PinLoginFragment)
        // The PIN is typed twice, as entry and repeat. Idling after each entry lets the screen
        // react before the next one.
        repeat(2) { app.type(R.id.etPin, "2580"); app.idle() }
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        assertEquals(LoginCredentials.LockMethod.PIN, credentials.method)
    }

    @Test
    fun darkModeToggleIsStoredAndRestartsTheScreen() {
        settings()
        try {
            // One toggle must store the flag, set night mode globally, start MainActivity anew and
            // finish the current instance.
            app.click(R.id.btnDarkMode)
            assertTrue(SharedPrefsDataStore(app.main).getFlag(SharedPrefsDataStore.Key.DARK_MODE))
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            assertEquals(MainActivity::class.java.name, shadowOf(app.main).nextStartedActivity.component!!.className)
            assertTrue(app.main.isFinishing)
        } finally {
            // The default night mode is static, process-wide state. Resetting it even on failure
            // keeps it from leaking into later tests.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
