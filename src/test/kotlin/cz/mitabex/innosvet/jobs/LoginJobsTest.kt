/*
 * Robolectric tests cover the app's entry flows: the onboarding walkthrough, password login and
 * its validation, biometric, PIN and pattern lock set-up and unlocking, password recovery,
 * registration by confirmation code, password changes and terms acceptance. Each test launches the
 * app through the harness, usually after skipOnboarding, and reads stored state through
 * LoginCredentials backed by SharedPrefsDataStore. The helpers build on each other: signIn
 * launches and logs in, dashboard continues past the lock-method choice, and setUpLock sets a PIN
 * or pattern twice so a later launch asks for it. pin and draw enter input and then idle, so the
 * screen has reacted before anything is asserted.
 */
package cz.mitabex.innosvet.jobs

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.datastore.SharedPrefsDataStore
import app.login.LoginCredentials
import com.andrognito.patternlockview.PatternLockView
import cz.mitabex.innosvet.AppHarness
import cz.mitabex.innosvet.LoadActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.SettingsFragment
import cz.mitabex.innosvet.fragment.conditions.AcceptConditionsFragment
import cz.mitabex.innosvet.fragment.conditions.AcceptConditionsPinFragment
import cz.mitabex.innosvet.fragment.help.AboutFragment
import cz.mitabex.innosvet.fragment.login.LoginMethodFragment
import cz.mitabex.innosvet.fragment.login.PasswordHelpWebViewFragment
import cz.mitabex.innosvet.fragment.login.PasswordLoginFragment
import cz.mitabex.innosvet.fragment.login.PatternLoginFragment
import cz.mitabex.innosvet.fragment.login.PinLoginFragment
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingFinishFragment
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingFragment
import cz.mitabex.innosvet.fragment.registration.ChangePasswordFragment
import cz.mitabex.innosvet.fragment.registration.RegistrationFragment
import cz.mitabex.innosvet.fragment.registration.RegistrationStep2Fragment
import cz.mitabex.innosvet.fragment.registration.SetPasswordFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    /**
     * A getter, so each access wraps the current preferences and sees any values written since.
     */
    private val credentials get() = LoginCredentials(SharedPrefsDataStore(RuntimeEnvironment.getApplication()))

    /**
     * Spreads the format arguments into getString so expected texts are formatted the same way the
     * app formats them.
     */
    private fun string(id: Int, vararg args: Any) = app.main.getString(id, *args)

    private fun signIn(email: String, password: String) {
        // skipOnboarding is chained before launch so the login screen opens instead of the
        // walkthrough.
        app.skipOnboarding().launch()
        app.login(email, password)
    }

    /** Fills in and sends the registration form from the login screen; the confirmation code the sign-in stand-in prints. */
    private fun register(firstName: String, lastName: String, email: String, password: String): String {
        app.skipOnboarding().launch()
        app.click(R.id.btnRegistration)
        app.type(R.id.etFirstName, firstName)
        app.type(R.id.etLastName, lastName)
        app.type(R.id.etAddEmail, email)
        app.type(R.id.etAddPassword, password)
        // The confirmation code is only printed to standard output, so System.out is replaced for
        // the duration of the click to capture it.
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        // The finally block restores the console even if the click throws, so later output still
        // reaches it.
        try { app.click(R.id.btnRegistration) } finally { System.setOut(console) }
        // find!! fails the test if no code was printed, and group 1 holds the digits.
        return Regex("confirmation code (\\d+)").find(out.toString())!!.groupValues[1]
    }

        /**
         * signIn ends on the lock-method choice. Continuing without picking a method leads on to
         * the dashboard, or for some accounts to a terms screen.
         */
        private fun dashboard(email: String, password: String) {
        signIn(email, password)
        app.click(R.id.btnContinue)
    }

    /** The walkthrough page fragment shown by the pager. */
    private fun page(type: Class<out Fragment>) = app.screen!!.childFragmentManager.fragments.first { type.isInstance(it) && it.isResumed }

    private fun pin(value: String) {
        app.type(R.id.etPin, value)
        app.idle()
    }

    /** Draws the pattern through the dots' indices (row * 3 + column). */
    private fun draw(vararg dots: Int) {
        val lock = app.view<PatternLockView>(R.id.patternLock)
        dots.forEachIndexed { i, dot ->
            val x = (dot % 3 + 0.5f) * lock.width / 3
            val y = (dot / 3 + 0.5f) * lock.height / 3
            // The first dot sends a press and each later dot a move, so the pattern is drawn as
            // one continuous stroke.
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
            // The lift comes at the last dot and ends the pattern. A single dot gets both a press
            // and a lift.
            if (i == dots.lastIndex) lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        app.idle()
    }

    /** Login, lock-method choice, then the PIN (1234) or pattern (0, 1, 2, 5) set-up. */
    private fun setUpLock(button: Int) {
        signIn("jan.novak@example.cz", "Heslo1234")
        app.click(button)
        app.click(R.id.btnContinue)
        // Set-up needs the same input twice. Both branches end signed in with the lock method
        // stored.
        if (button == R.id.btnPin) repeat(2) { pin("1234") } else repeat(2) { draw(0, 1, 2, 5) }
    }

    private fun biometricHardware(present: Boolean) =
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(present)

    /**
     * Consumes the next started activity and checks that it is LoadActivity. Returns false when
     * nothing was started.
     */
    private fun loadScreenRestarted() = shadowOf(app.main).nextStartedActivity?.component?.className == LoadActivity::class.java.name

    @Test
    fun walkthroughShowsFivePagesWithoutNavigationAndEndsOnTheChoice() {
        app.launch()
        val pager = app.view<ViewPager2>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.itemCount)
        assertFalse(app.view<BottomNavigationView>(R.id.bottomNavigation).isShown)
        // Index 4 is the last page. page throws unless the finish page is resumed, so the call
        // itself checks it.
        pager.currentItem = 4
        app.idle()
        page(OnBoardingFinishFragment::class.java)
        assertFalse(app.view<View>(R.id.viewpagerIndicator).isShown)
    }

    @Test
    fun walkthroughChoiceOpensRegistrationOrLoginAndALoginStoresTheFlag() {
        app.launch()
        app.view<ViewPager2>(R.id.viewPager).currentItem = 4
        app.idle()
        page(OnBoardingFinishFragment::class.java).requireView().findViewById<View>(R.id.btnRegistration).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is RegistrationFragment)
        app.main.onBackPressed()
        app.idle()
        page(OnBoardingFinishFragment::class.java).requireView().findViewById<View>(R.id.btnLogin).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is PasswordLoginFragment)
        // Opening login from the walkthrough stores nothing yet. The onboarding flag is written
        // only after a successful login.
        assertFalse(SharedPrefsDataStore(app.main).contains(SharedPrefsDataStore.Key.ON_BOARDING_DISPLAYED))
        app.login("jan.novak@example.cz", "Heslo1234")
        assertTrue(SharedPrefsDataStore(app.main).contains(SharedPrefsDataStore.Key.ON_BOARDING_DISPLAYED))
    }

    @Test
    fun aboutReplaysTheWalkthroughInFourPagesAndContinuesBack() {
        dashboard("jan.novak@example.cz", "Heslo1234")
        app.view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.action_more
        app.idle()
        app.click(R.id.btnAbout)
        app.click(R.id.about_walktroughButton)
        assertTrue("${app.screen}", app.screen is OnBoardingFragment)
        // Replayed from about, the walkthrough has four pages instead of five. Its login button
        // reads as continue and returns to about.
        assertEquals(4, app.view<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(string(R.string.page_terms_continueButton), app.text(R.id.btnLogin))
        app.click(R.id.btnLogin)
        assertTrue("${app.screen}", app.screen is AboutFragment)
    }

    @Test
    fun passwordLoginChecksTheInputAndTheAccount() {
        app.skipOnboarding().launch()
        // Each invalid input shows its own dialog: an e-mail without a full domain, a local part
        // ending in a dot, an empty password, and then a wrong password, which keeps the login
        // screen.
        app.login("jan.novak@example", "Heslo1234")
        assertEquals(string(R.string.validation_error_email), app.dialogMessage())
        app.login("jan.novak.@example.cz", "Heslo1234")
        assertEquals(string(R.string.validation_error_email_last_character), app.dialogMessage())
        app.login("jan.novak@example.cz", "")
        assertEquals(string(R.string.validation_error_password), app.dialogMessage())
        app.login("jan.novak@example.cz", "Spatne999")
        assertEquals(string(R.string.page_login_password_invalid), app.dialogMessage())
        assertTrue(app.screen is PasswordLoginFragment)
        // An unknown account gets the same message, but as a toast rather than a dialog.
        app.login("nikdo@example.cz", "Heslo1234")
        assertEquals(string(R.string.page_login_password_invalid), ShadowToast.getTextOfLatestToast())
        // Spaces around and inside the e-mail do not stop the login, which reaches the lock-method
        // choice.
        app.login(" jan.novak @example.cz", "Heslo1234")
        assertTrue("${app.screen}", app.screen is LoginMethodFragment)
    }

    @Test
    fun biometricUnlockIsUnavailableWithoutHardwareOrAKeyStore() {
        // Stores an e-mail and the biometric lock method before launch, so the app starts as if
        // biometric unlock had been set up.
        credentials.email = "jan.novak@example.cz"
        credentials.method = LoginCredentials.LockMethod.BIOMETRIC
        biometricHardware(false)
        app.skipOnboarding().launch()
        // Lets tasks delayed by up to 300 ms run before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(string(R.string.page_login_password_fingerprints_unavailable), ShadowToast.getTextOfLatestToast())
        // Missing hardware leaves the stored method unchanged.
        assertEquals(LoginCredentials.LockMethod.BIOMETRIC, credentials.method)
        biometricHardware(true)
        // With hardware present but no key store, the app falls back to the password screen and
        // shows the biometric error.
        app.launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(app.screen is PasswordLoginFragment)
        assertEquals(string(R.string.error_biometric), app.dialogMessage())
    }

    @Test
    fun lockMethodChoiceHidesBiometricWithoutHardwareAndOpensPatternSetUp() {
        biometricHardware(false)
        signIn("jan.novak@example.cz", "Heslo1234")
        // Without hardware the biometric choice is hidden.
        assertFalse(app.view<View>(R.id.btnBiometric).isShown)
        app.click(R.id.btnPattern)
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is PatternLoginFragment)
        assertEquals(string(R.string.page_login_pattern_confirm), app.text(R.id.txtInfo))
    }

    @Test
    fun pinSetUpNeedsTheSamePinTwiceThenSignsIn() {
        signIn("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnPin)
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is PinLoginFragment)
        pin("1234")
        // After the first PIN the title asks for it again, and a different second PIN shows the
        // mismatch message.
        assertEquals(string(R.string.page_login_pin_enter_pin2), app.text(R.id.txtPinTitle))
        pin("5678")
        assertEquals(string(R.string.page_login_pin_not_match), app.text(R.id.txtInfo))
        // Two matching entries finish set-up and store PIN as the lock method.
        repeat(2) { pin("1234") }
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        assertEquals(LoginCredentials.LockMethod.PIN, credentials.method)
    }

    @Test
    fun pinUnlockCountsWrongPinsAndSignsInWithTheRightOne() {
        setUpLock(R.id.btnPin)
        app.launch()
        assertTrue("${app.screen}", app.screen is PinLoginFragment)
        pin("9999")
        // One wrong PIN leaves four attempts, so five are allowed in all.
        assertEquals(string(R.string.page_login_pin_wrong) + string(R.string.page_login_pin_attempts, 4), app.text(R.id.txtInfo))
        pin("1234")
        assertTrue("${app.screen}", app.screen is DashboardFragment)
    }

    @Test
    fun fifthWrongPinReturnsToTheLoadScreenWithThePasswordMethod() {
        setUpLock(R.id.btnPin)
        app.launch()
        // The fifth wrong PIN restarts the load screen and resets the stored method to password.
        repeat(5) { pin("9999") }
        assertTrue(loadScreenRestarted())
        assertEquals(LoginCredentials.LockMethod.PASSWORD, credentials.method)
    }

    @Test
    fun patternSetUpNeedsTheSamePatternTwiceThenSignsIn() {
        signIn("jan.novak@example.cz", "Heslo1234")
        app.click(R.id.btnPattern)
        app.click(R.id.btnContinue)
        draw(0, 1, 2, 5)
        // A different second pattern shows the mismatch message. Two matching patterns then finish
        // set-up and store PATTERN.
        assertEquals(string(R.string.page_login_pattern_add_again), app.text(R.id.txtInfo))
        draw(0, 4, 8)
        assertEquals(string(R.string.page_login_pattern_not_match), app.text(R.id.txtInfo))
        repeat(2) { draw(0, 1, 2, 5) }
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        assertEquals(LoginCredentials.LockMethod.PATTERN, credentials.method)
    }

    @Test
    fun patternUnlockCountsWrongPatternsAndSignsInWithTheRightOne() {
        setUpLock(R.id.btnPattern)
        app.launch()
        assertTrue("${app.screen}", app.screen is PatternLoginFragment)
        // The bottom row differs from the stored pattern and counts as a wrong attempt.
        draw(6, 7, 8)
        assertEquals(string(R.string.page_login_pattern_wrong) + string(R.string.page_login_pin_attempts, "4"), app.text(R.id.txtInfo))
        draw(0, 1, 2, 5)
        assertTrue("${app.screen}", app.screen is DashboardFragment)
    }

    @Test
    fun forgottenPasswordOpensRecoveryWhoseCallbackReturnsToLogin() {
        app.skipOnboarding().launch()
        app.click(R.id.tvForgotPassword)
        assertTrue("${app.screen}", app.screen is PasswordHelpWebViewFragment)
        val web = app.view<WebView>(R.id.webView)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://test-login.provider.example/accountrecovery.html"))
        // overridesUrl reports that the web view client takes over the callback URL, which returns
        // to the login screen.
        assertTrue(app.overridesUrl(web, "https://www.provider.example/passwordrecovery.html", redirect = false))
        app.idle()
        assertTrue("${app.screen}", app.screen is PasswordLoginFragment)
    }

    @Test
    fun registrationKeepsTheNewUserUntilConfirmedByCodeThenTheyLogIn() {
        val code = register("Nový", "Uživatel", "novy.uzivatel@example.cz", "Heslo1111")
        assertTrue("${app.screen}", app.screen is RegistrationStep2Fragment)
        app.main.onBackPressed()
        app.idle()
        // Sending the form again for the same e-mail shows that the user already exists.
        app.click(R.id.btnRegistration)
        assertEquals(string(R.string.error_user_exist), app.dialogMessage())
        app.main.onBackPressed()
        app.idle()
        // Logging in before confirmation reopens the code step for that e-mail.
        app.login("novy.uzivatel@example.cz", "Heslo1111")
        assertTrue("${app.screen}", app.screen is RegistrationStep2Fragment)
        assertEquals("novy.uzivatel@example.cz", app.text(R.id.txtEmail))
        // A wrong code shows an error. The printed code then confirms the registration with a
        // toast, and the user can log in.
        app.type(R.id.etCode, "x")
        app.click(R.id.btnContinue)
        assertEquals(string(R.string.error_wrong_code), app.dialogMessage())
        app.type(R.id.etCode, code)
        app.click(R.id.btnContinue)
        assertEquals(string(R.string.page_registration_confirmed), ShadowToast.getTextOfLatestToast())
        app.login("novy.uzivatel@example.cz", "Heslo1111")
        assertTrue("${app.screen}", app.screen is LoginMethodFragment)
    }

    @Test
    fun registeredUserReachesTheDashboardWithoutAnError() {
        // register returns the code, which is typed straight into the code field.
        app.type(R.id.etCode, register("Nová", "Zákaznice", "nova.zakaznice@example.cz", "Heslo2222"))
        app.click(R.id.btnContinue)
        app.login("nova.zakaznice@example.cz", "Heslo2222")
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        // The dashboard offers to add an account and a consumption place, and no error dialog is
        // showing.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Přidat účet", "Přidat odběrné místo")))
        assertEquals(null, app.dialogMessage())
    }

    @Test
    fun loginThatNeedsANewPasswordSetsItThenTheNewOneWorks() {
        app.skipOnboarding().launch()
        // This account must set a new password first. After it is set, the app returns to login.
        app.login("karel.dvorak@example.cz", "Docasne123")
        assertTrue("${app.screen}", app.screen is SetPasswordFragment)
        app.type(R.id.etAddPassword, "Nove12345")
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is PasswordLoginFragment)
        app.login("karel.dvorak@example.cz", "Docasne123")
        // The temporary password no longer works, and the new one does.
        assertEquals(string(R.string.page_login_password_invalid), app.dialogMessage())
        app.login("karel.dvorak@example.cz", "Nove12345")
        assertTrue("${app.screen}", app.screen is LoginMethodFragment)
    }

    @Test
    fun changedPasswordWorksAtTheNextLoginAndTheOldOneNoLonger() {
        dashboard("eva.kralova@example.cz", "Heslo9753")
        app.main.onOptionsItemSelected(RoboMenuItem(R.id.action_identity))
        app.idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btnSettings).performClick()
        app.idle()
        assertTrue("${app.screen}", app.screen is SettingsFragment)
        app.click(R.id.btnChangePassword)
        assertTrue("${app.screen}", app.screen is ChangePasswordFragment)
        // A wrong old password shows an error and keeps the form. The right one succeeds with a
        // toast and returns to settings.
        app.type(R.id.etOldPassword, "Spatne999")
        app.type(R.id.etNewPassword, "Nove98765")
        app.click(R.id.btnContinue)
        assertEquals(string(R.string.page_login_password_invalid), app.dialogMessage())
        app.type(R.id.etOldPassword, "Heslo9753")
        app.click(R.id.btnContinue)
        assertEquals(string(R.string.page_changePassword_success), ShadowToast.getTextOfLatestToast())
        assertTrue("${app.screen}", app.screen is SettingsFragment)
        // Relaunching confirms that the new password replaced the old one.
        app.skipOnboarding().launch()
        app.login("eva.kralova@example.cz", "Heslo9753")
        assertEquals(string(R.string.page_login_password_invalid), app.dialogMessage())
        app.login("eva.kralova@example.cz", "Nove98765")
        assertTrue("${app.screen}", app.screen is LoginMethodFragment)
    }

    @Test
    fun termsMustBeTickedBeforeTheyAreAcceptedAndTheDashboardOpens() {
        dashboard("marie.horakova@example.cz", "Heslo2468")
        assertTrue("${app.screen}", app.screen is AcceptConditionsFragment)
        // Continuing without ticking the box shows the terms error.
        app.click(R.id.BUTTON_CONTINUE_CONDITIONS)
        assertEquals(string(R.string.page_signup_error_agreeWithTerms), app.dialogMessage())
        app.click(R.id.CHECKBOX)
        app.click(R.id.BUTTON_CONTINUE_CONDITIONS)
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        // After acceptance, a fresh launch and login go straight to the dashboard.
        app.launch()
        app.login("marie.horakova@example.cz", "Heslo2468")
        assertTrue("${app.screen}", app.screen is DashboardFragment)
    }

    @Test
    fun termsWithSmsCodeShowTheRecipientAndAcceptWithTheSentCode() {
        dashboard("jana.novakova@example.cz", "Heslo1357")
        assertTrue("${app.screen}", app.screen is AcceptConditionsPinFragment)
        // The intro shows the recipient in masked form.
        assertEquals(string(R.string.page_terms_pin_intro, "jana.n***@example.cz"), app.text(R.id.txtInfo))
        app.click(R.id.btnSendCode)
        val code = app.sentCode()
        app.type(R.id.etCode, code)
        // The right code alone does not enable continue. The box must also be ticked, and even
        // then a two-digit code keeps continue disabled.
        assertFalse(app.view<View>(R.id.btnContinue).isEnabled)
        app.click(R.id.txtCheck)
        app.type(R.id.etCode, "12")
        assertFalse(app.view<View>(R.id.btnContinue).isEnabled)
        app.type(R.id.etCode, code)
        app.click(R.id.btnContinue)
        assertTrue("${app.screen}", app.screen is DashboardFragment)
        assertTrue(app.texts().toString(), app.texts().contains("Kancelář"))
    }

    @Test
    fun wrongSmsCodeShowsTheServersMessageAndLeavesTheTermsUnaccepted() {
        dashboard("jana.novakova@example.cz", "Heslo1357")
        app.click(R.id.btnSendCode)
        app.click(R.id.txtCheck)
        // Raises every digit by one, with 9 wrapping to 0, so every digit differs and the code is
        // surely wrong. For example, 1289 becomes 2390.
        app.type(R.id.etCode, app.sentCode().map { if (it == '9') '0' else it + 1 }.joinToString(""))
        app.click(R.id.btnContinue)
        // The dialog shows the server's own message.
        assertEquals("Zadaný kód není platný", app.dialogMessage())
        assertTrue("${app.screen}", app.screen is AcceptConditionsPinFragment)
        // selectedIdentity's flagged stays false after the rejected code.
        assertFalse(app.main.viewModel.selectedIdentity.value!!.flagged)
    }
}
