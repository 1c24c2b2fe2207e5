/*
 * Hosts the signed-in part of the app: a single activity that swaps fragments in its content
 * frame, drives a bottom navigation bar and a toolbar menu, and reacts to view-model data.
 * onCreate always starts at a login or on-boarding fragment, then wires the tab listener and the
 * observers for the selected identity, unread messages, loading state and outages. An outage check
 * that finds no hard outage loads app parameters, which may force an update dialog or set the
 * session timeout. onPause stores a timestamp that onResume compares against that timeout to
 * decide between logging out and re-checking outages. Errors from the network and the identity
 * service are mapped to messages and analytics labels in one place.
 */
package cz.mitabex.innosvet

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.google.android.material.bottomnavigation.BottomNavigationView

import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.DocumentsFragment
import cz.mitabex.innosvet.fragment.DocumentsMenuFragment
import cz.mitabex.innosvet.fragment.Error429Fragment
import cz.mitabex.innosvet.fragment.IOnBackPressed
import cz.mitabex.innosvet.fragment.IRootFragment
import cz.mitabex.innosvet.fragment.MoreMenuFragment
import cz.mitabex.innosvet.fragment.PaymentDocumentsFragment
import cz.mitabex.innosvet.fragment.PaymentMenuFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.billing.OtherDocumentsFragment
import cz.mitabex.innosvet.fragment.login.PasswordLoginFragment
import cz.mitabex.innosvet.fragment.login.PatternLoginFragment
import cz.mitabex.innosvet.fragment.login.PinLoginFragment
import cz.mitabex.innosvet.fragment.messages.MessagesFragment
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingFragment

import analytics.AnalyticsTracker
import retrofit2.HttpException as ApiException
import app.consumption.AccountGroup
import app.consumption.Notification
import app.helpers.DateUtils2
import app.helpers.ErrorLogger
import app.helpers.SupportDialog
import app.helpers.ValueFormatter
import app.helpers.hideKeyboard
import app.helpers.openUrl
import app.helpers.removeMenuDrawables as removeToolbarDrawables
import app.helpers.setClickAction
import app.helpers.refreshDrawables as styleToolbarText
import app.login.LoginCredentials
import navigation.NavigationCallback
import navigation.Navigator
import session.SessionTimer
import app.datastore.SharedPrefsDataStore
import app.viewmodel.AppViewModel
import app.factory.ViewModelFactory
import dialog.ConfirmCallback
import dialog.ErrorDialog
import dialog.MessageDialog
import ui.popup.IdentityPopup
import cz.mitabex.innosvet.R.id as ViewIds

import java.io.IOException
import java.net.UnknownHostException
import java.util.Hashtable

class MainActivity : AppCompatActivity(), NavigationCallback {

    /**
     * Built on first access with a factory that passes dataStore into AppViewModel, so it must not
     * be touched before onCreate assigns dataStore; the lateinit field would throw there.
     */
    val viewModel: AppViewModel
            by lazy {
                val provider = ViewModelFactory { AppViewModel(dataStore) }
                ViewModelProvider(this, provider).get(AppViewModel::class.java)
            }

    /**
     * Looked up on every access rather than cached, so it only works after setContentView.
     */
    val toolbar: Toolbar
        get() = findViewById(ViewIds.toolbar)


    /**
     * Guards observeOutages against attaching a second outage observer while one is still waiting
     * for a result; the observer sets it back to false on success or error.
     */
    var outageObserverAttached: Boolean = false
    /**
     * Once set by a hard outage it stays true for this activity, so later soft-outage results no
     * longer load app parameters.
     */
    var hardOutage: Boolean = false
    /**
     * Consumed by the next checkSessionTimeout, which resets it and skips one timeout and outage
     * check.
     */
    var skipResumeCheck: Boolean = false

    lateinit var navigator: Navigator
    lateinit var analytics: AnalyticsTracker

    /**
     * Set by disableHomeUp and cleared nowhere in this class; while true, onOptionsItemSelected
     * swallows every toolbar item, including Up.
     */
    private var navigationLocked = false
    /**
     * Lets one identity change skip the forced switch to the Home tab; see
     * markHomeSelectionPending and the selectedIdentity observer.
     */
    private var homeSelectionPending = false

    private val isPopupShowing: Boolean
        get() {
            return null != identityPopup && identityPopup!!.isShowing
        }

    private var identityPopup: IdentityPopup? = null
    private var updateDialog: MessageDialog? = null
    /**
     * Tells the update dialog's cancel listener that the dialog is being cancelled from code, so
     * the activity is not finished.
     */
    private var versionDialogCancelled = false

    lateinit var dataStore: SharedPrefsDataStore

    val eans = Hashtable<String, String>()

    /**
     * Also hides the bottom bar, so after this call the user can leave only with the system back
     * button.
     */
    fun disableHomeUp() {
        navigationLocked = true
        val actionBar = supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
        }

        hideBottomNavigation()
    }

    /**
     * Order of precedence: an open identity popup is closed first; otherwise a content fragment
     * implementing IOnBackPressed may consume the press, and only if it returns false does default
     * back handling run. Other fragments get the progress overlay hidden before going back.
     */
    override fun onBackPressed() {
        if (isPopupShowing) {
            identityPopup?.let {
                it.dismiss()
                identityPopup = null
            }
        } else {
            val content = supportFragmentManager.findFragmentById(R.id.content)

            if (content is IOnBackPressed) {
                if (!content.handleBackPress()) {
                    super.onBackPressed()
                }
            } else {
                findViewById<RelativeLayout>(ViewIds.progressView).visibility = View.GONE
                super.onBackPressed()
            }
        }
    }

    /**
     * Called by the navigator after each fragment change. The numbers passed to
     * selectNavigationItem are positions in the bottom menu, not item ids, so reordering the menu
     * items changes which tab gets checked.
     */
    override fun onFragmentChanged(fragment: Fragment?) {
        identityPopup?.dismiss()

        hideKeyboard(this)

        if (fragment is IRootFragment) {
            when (fragment) {
                is DashboardFragment -> selectNavigationItem(0)
                is PaymentMenuFragment -> selectNavigationItem(3)
                is DocumentsFragment, is PaymentDocumentsFragment, is OtherDocumentsFragment -> selectNavigationItem(4)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)

        setSupportActionBar(toolbar)

        dataStore = SharedPrefsDataStore(this)
        // A new activity starts signed out, so its first resume is not a pause to time out.
        dataStore.putLong(SharedPrefsDataStore.Key.PAUSED_TIME, System.currentTimeMillis())

        navigator = Navigator(supportFragmentManager, this)
        analytics = AnalyticsTracker(this)

        val bottomNavigation = findViewById<BottomNavigationView>(ViewIds.bottomNavigation)

        bottomNavigation.selectedItemId = R.id.action_home

        hideBottomNavigation()
        showLoginScreen()

        if (intent.hasExtra("notification")) {
            // The extra is cast without a check, so anything other than a Notification under this
            // key throws here.
            viewModel.settings = intent.getSerializableExtra("notification") as Notification
        }

        // Each tab first clears the More item's icon and shows the overlay image; only the More
        // branch swaps them back, so the icon marks whether More is the active tab. Returning true
        // always lets the tapped item show as selected.
        bottomNavigation.setOnNavigationItemSelectedListener {
            findViewById<BottomNavigationView>(ViewIds.bottomNavigation).menu.findItem(R.id.action_more).icon = null
            findViewById<ImageView>(ViewIds.imgMore).visibility = View.VISIBLE

            when (it.itemId) {
                R.id.action_home -> {
                    navigator.clearBackStack()
                    analytics.trackEvent("Button.TabBarDashboard")
                    showRootFragment(DashboardFragment())
                }
                R.id.action_payment -> {
                    val content = supportFragmentManager.findFragmentById(R.id.content)

                    // Payments opens only once the user status is loaded and it is not already
                    // showing; otherwise clearNavigationChecks leaves no tab checked.
                    if (null != viewModel.userStatus && content !is PaymentMenuFragment) {
                        hideProgress()
                        analytics.trackEvent("Button.TabBarPayments")
                        findViewById<BottomNavigationView>(ViewIds.bottomNavigation).transitionName =
                                BaseFragment.containerTransitionName
                        navigate(PaymentMenuFragment(), null, true)
                    } else {
                        clearNavigationChecks()
                    }
                }
                R.id.action_documents -> {
                    // When no contract is selected yet, Documents falls back to the commodity
                    // contract so its fragments have one to show.
                    if (viewModel.selectedContract.value == null) {
                        viewModel.selectedContract.value = viewModel.commodityContract
                    }

                    analytics.trackEvent("Button.TabBarDocuments")
                    navigate(DocumentsMenuFragment(), null, true)
                }
                R.id.action_messages -> {
                    analytics.trackEvent("Button.TabBarMessages")
                    showRootFragment(MessagesFragment())
                }
                R.id.action_more -> {
                    findViewById<BottomNavigationView>(ViewIds.bottomNavigation).menu.findItem(R.id.action_more).setIcon(R.drawable.ic_notification)
                    findViewById<ImageView>(ViewIds.imgMore).visibility = View.GONE
                    analytics.trackEvent("Button.TabBarMitabex")
                    hideProgress()
                    navigate(MoreMenuFragment(), null, true)
                }
            }

            true
        }

        // Kotlin detail: let with an empty block returns Unit, which is not null, so the lambda
        // after the elvis runs only when the content fragment is not a DashboardFragment. In that
        // case the old contracts are dropped and the Home tab is selected, unless
        // markHomeSelectionPending asked to skip it once. The last chosen identity is stored in
        // every case.
        viewModel.selectedIdentity.observe(this, Observer<AccountGroup> {
            (supportFragmentManager.findFragmentById(R.id.content) as? DashboardFragment)?.let {
            } ?: {
                // Outside the dashboard the contracts of the previous identity are cleared.
                viewModel.setContracts(null)

                if (!homeSelectionPending) {
                    findViewById<BottomNavigationView>(ViewIds.bottomNavigation).selectedItemId = R.id.action_home
                }
                homeSelectionPending = false
            }()

            updateBottomNavigation(it)
            invalidateOptionsMenu()
            dataStore.setValue(SharedPrefsDataStore.Key.LAST_IDENITY, it.identityId)
        })

        viewModel.unreadMessageCount.observe(this, Observer { updateMessageBadge(it) })

        // Any value posted to loadingState, whatever it holds, ends the session through logOut.
        viewModel.loadingState.observe(this, Observer {
            logOut()
        })

        // Hides the overlay that showB2bError shows; the session was already signed out when it
        // appeared.
        setClickAction(findViewById<Button>(ViewIds.b2bCloseButton)) {
            this.findViewById<RelativeLayout>(ViewIds.b2bErrorContainer).visibility = View.GONE
        }

        setClickAction(findViewById<Button>(ViewIds.portalButton)) {
            this.openUrl("https://portal.example")
        }

        setClickAction(findViewById<Button>(ViewIds.exitButton)) {
            this.finish()
        }

        // Starts the first outage check at launch; later checks come from checkSessionTimeout
        // after a pause.
        observeOutages()
    }

    /**
     * The support icon is wrapped so a primary-colour tint can be applied. The identity button and
     * support item show only when an identity is selected and hasNoTermCond() is true, and support
     * is hidden again for type one or type two identities. invalidateOptionsMenu in the identity
     * observer rebuilds this menu after each change.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        val toolbarSupport = menu.findItem(R.id.action_support)
        val wrapped = DrawableCompat.wrap(toolbarSupport.icon)
        val resources = resources
        val colorState = ResourcesCompat.getColorStateList(resources, R.color.colorPrimary, null)

        DrawableCompat.setTintList(wrapped, colorState)
        toolbarSupport.icon = wrapped

        if (viewModel.selectedIdentity.value != null && viewModel.selectedIdentity.value!!.hasNoTermCond()) {
            // An item with a custom action view does not reach onOptionsItemSelected by itself, so
            // its button forwards the click there.
            setClickAction(menu.findItem(R.id.action_identity)
                    .actionView.findViewById<TextView>(R.id.btnIdentities)) {
                onOptionsItemSelected(menu.findItem(R.id.action_identity))
            }

            menu.findItem(R.id.action_identity).isVisible = true
            menu.findItem(R.id.action_identity).actionView.findViewById<TextView>(R.id.btnIdentities).text = viewModel.selectedIdentity.value?.initials

            if (viewModel.selectedIdentity.value!!.isTypeOne || viewModel.selectedIdentity.value!!.isTypeTwo) {
                menu.findItem(R.id.action_support).isVisible = false
            }

        } else {
            menu.findItem(R.id.action_identity).isVisible = false
            menu.findItem(R.id.action_support).isVisible = false
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Signs out of the identity client whenever the activity is destroyed, so a new instance
     * always starts signed out.
     */
    override fun onDestroy() {
        super.onDestroy()

        signOutSilently()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (navigationLocked) {
            return true
        }

        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.action_support) {
            val c = window.decorView
            val dialog = SupportDialog(c, this)
            dialog.showReportDialog(viewModel.commodityContract)
            analytics.trackEvent("Button.ShowFastHelp")
            return true
        } else if (item.itemId == R.id.action_identity) {
            // Works as a toggle: a tap opens the identity popup below the toolbar, sized from the
            // content frame's current height; a tap while it is showing, or before identities are
            // loaded, dismisses it instead.
            if (!isPopupShowing && viewModel.identities != null) {
                val inflater = this.layoutInflater
                val loginCredentials = LoginCredentials(dataStore)
                val height = findViewById<FrameLayout>(ViewIds.content).height

                identityPopup = IdentityPopup.create(inflater, loginCredentials, viewModel, height)
                identityPopup?.showAsDropDown(toolbar, 0, 0, Gravity.END)

                analytics.trackEvent("Button.ShowAccounts")
                analytics.logScreen("Page.Identities", this, bundleOf())
            } else {
                identityPopup?.dismiss()
                identityPopup = null
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The stored time is what checkSessionTimeout measures the pause against.
     */
    override fun onPause() {
        super.onPause()
        dataStore.putLong(SharedPrefsDataStore.Key.PAUSED_TIME, System.currentTimeMillis())
    }

    override fun onResume() {
        super.onResume()
        checkSessionTimeout()
    }

    /**
     * The timeout is taken from the stored logout period in seconds, converted to milliseconds; a
     * stored 300 gives 300000. If the pause is longer than the timeout the user is logged out; if
     * it is over one second the outage check runs again, so paused at 10000 and resumed at 14000
     * with that timeout gives a diff of 4000 and a re-check. Pauses of up to one second do
     * nothing.
     */
    private fun checkSessionTimeout() {
        if (skipResumeCheck) {
            skipResumeCheck = false
            return
        }

        val environment = "production"

        if (environment.contains("innogytest")) {
            SessionTimer.setTimeout(7200000)
        }

        val period = SharedPrefsDataStore.Key.LOGOUT_PERIOD

        if (dataStore.contains(period)) {
            SessionTimer.setTimeout(dataStore.getLong(period).toInt() * 1000)
        }

        // Log out after a long pause, otherwise re-check outages
        val audit = dataStore.getLong(SharedPrefsDataStore.Key.PAUSED_TIME)
        val now = System.currentTimeMillis()
        val diff = now - audit

        when {
            diff > SessionTimer.getTimeout() -> {
                logOut()
            }

            diff > 1000 -> {
                observeOutages()
            }
        }
    }

    private fun observeOutages() {
        // The banner is hidden on every call, even when an observer is already attached, and stays
        // hidden until a hard outage shows it again.
        findViewById<RelativeLayout>(ViewIds.outageContainer).visibility = View.GONE

        if (outageObserverAttached) {
            return
        }

        outageObserverAttached = true

        // Loading states are ignored. A hard outage shows the blocking banner. A soft outage only
        // records its reason and flag in the view model and then loads app parameters, unless a
        // hard outage was seen earlier.
        viewModel.outages.observe(this, Observer { response ->
            if (response.isLoading) {
                return@Observer
            }

            if (response.isSuccess) {
                outageObserverAttached = false

                // A successful response is assumed to carry data; a null here throws.
                val outage = response.data!!

                if (outage.isHardOutage) {
                    hardOutage = true
                    showOutage(outage.reason, outage.date_to_soft)
                } else {
                    viewModel.outageReason = outage.reason
                    viewModel.softOutage.value = outage.isSoftOutage

                    if (!hardOutage) {
                        applyAppParameters()
                    }
                }
            } else if (response.isError) {
                outageObserverAttached = false
            }
        })
    }

    /**
     * A bottom menu group normally keeps one item checked. Turning exclusivity off lets every item
     * be unchecked, and it is turned back on afterwards so later taps behave normally.
     */
    private fun clearNavigationChecks() {
        val navigationBar = findViewById<BottomNavigationView>(ViewIds.bottomNavigation)

        navigationBar.menu.setGroupCheckable(0, true, false)

        for (i in 0 until navigationBar.menu.size()) {
            val item = navigationBar.menu.getItem(i)

            item.isChecked = false
        }

        navigationBar.menu.setGroupCheckable(0, true, true)
    }

    /**
     * Cancels an update dialog left from an earlier check, with the flag set so its cancel
     * listener does not finish the activity. Then the parameters are loaded: an unsupported
     * version opens a new update dialog, otherwise the cmb timeout and logout period are stored.
     * The logout period also resets the session timer at once, in milliseconds; 600 gives 600000.
     */
    private fun applyAppParameters() {
        updateDialog?.let {
            versionDialogCancelled = true
            it.cancel()
        }

        updateDialog = null

        viewModel.loadAppParameters().observe(this, Observer {
            if (it.isSuccess) {
                it.data?.let {
                    if (!it.isVersionSupported()) {
                        showUpdateDialog()
                    } else {
                        it.cmb_timeout_app?.let { dataStore.putLong(SharedPrefsDataStore.Key.CMB_TIMEOUT, it.toLong()) }
                        it.logout_period_app?.let {
                            dataStore.putLong(SharedPrefsDataStore.Key.LOGOUT_PERIOD, it.toLong())
                            SessionTimer.setTimeout(it.toLong().toInt() * 1000)
                        }
                    }
                }

                // Stored whenever the load succeeds, whether or not the version is supported.
                viewModel.appParameters = it.data
            }
        })
    }

    /**
     * Signs out first, so the login fragment always starts a fresh session. NONE, BIOMETRIC and
     * PASSWORD all share the password screen. Until the on-boarding key exists on-boarding
     * replaces the login screen, and neither is added to the back stack.
     */
    private fun showLoginScreen() {
        signOutSilently()

        val credentials = LoginCredentials(dataStore)

        val fragment = when (credentials.method) {
            LoginCredentials.LockMethod.NONE,
            LoginCredentials.LockMethod.BIOMETRIC,
            LoginCredentials.LockMethod.PASSWORD -> PasswordLoginFragment()

            LoginCredentials.LockMethod.PIN -> PinLoginFragment()

            LoginCredentials.LockMethod.PATTERN -> PatternLoginFragment()
        }

        if (dataStore.contains(SharedPrefsDataStore.Key.ON_BOARDING_DISPLAYED)) {
            navigate(fragment, null, false)
        } else {
            navigate(OnBoardingFragment(), null, false)
        }
    }

    private fun showOutage(reason: String?, date: String?) {
        hideKeyboard(this)

        findViewById<RelativeLayout>(ViewIds.outageContainer).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.outageTitle).text = reason

        // The date is expected as an ISO date-time; its timestamp is shown as a long date and a
        // time joined by a fixed word.
        val calendar = DateUtils2.parseIsoDateTime(date)
        val timestamp = calendar.timeInMillis
        val formatter = ValueFormatter
        val formattedDate = formatter.formatLongDate(timestamp)
        val formattedTime = formatter.formatTime(timestamp)

        val dateString = "$formattedDate po $formattedTime"

        findViewById<TextView>(ViewIds.outageDate).text = dateString
    }

    /**
     * The dialog has no cancel button and its only action opens the store. Cancelling it any other
     * way finishes the activity, unless applyAppParameters cancelled it from code, in which case
     * the listener only clears the flag for next time.
     */
    private fun showUpdateDialog() {
        val message = getString(R.string.common_new_version_text)
        val title = getString(R.string.common_new_version_title)
        val callback = object : ConfirmCallback {
            override fun onConfirm() {
                openStore()
            }
        }

        updateDialog = MessageDialog(this, message, title, callback)

        updateDialog?.setButtonText(getString(R.string.common_update))
        updateDialog?.setCancelButtonVisible(false)

        updateDialog?.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInter: DialogInterface) {
                if (!versionDialogCancelled) {
                    finish()
                } else {
                    versionDialogCancelled = false
                }
            }
        })

        updateDialog?.show()
    }

    /**
     * The activity finishes right after the store opens, so an unsupported version cannot keep
     * being used.
     */
    private fun openStore() {
        val intent = Intent(Intent.ACTION_VIEW)

        intent.data = Uri.parse("market://details?id=cz.mitabex.innosvet")
        startActivity(intent)

        finish()
    }

    fun showMessage(string: String?) {
        MessageDialog(this, string, null).show()
    }

    /**
     * A null error shows nothing and is not tracked. Order matters: UnknownHostException is a
     * subclass of IOException and gets the same text, and HTTP errors are caught before the
     * general IOException branch. For HTTP codes other than 500 and 429, the error body is parsed,
     * and any server message is shown and replaces the tracked text with "code: message". HTTP and
     * IO errors are still tracked under "CommonError". The outage match looks for a marker inside
     * the error message.
     */
    fun showError(error: Throwable?) {
        error?.let {
            var errorString = it.toString() + ": " + it.localizedMessage
            var analyticsError = "CommonError"

            if (it is UnknownHostException) {
                showMessage(getString(R.string.error_no_connectivity))
            } else if (it is ApiException) {

                if (it.code() == 500) {
                    showMessage(getString(R.string.error_500))
                } else if (it.code() == 429) {
                    // A 429 response drops the whole back stack and shows the rate-limit screen in
                    // place of a dialog.
                    navigator.clearBackStack()
                    navigator.navigateTo(Error429Fragment(), null, false)
                } else {
                    val result = it.response()
                    val response = ErrorLogger.parseError(result?.errorBody()?.string().orEmpty(), result?.code()!!)

                    if (response != null && response.errorMessage != null) {
                        showMessage(response.errorMessage!!)

                        val code = response.errorCode
                        val message = response.errorMessage

                        errorString = "$code: $message"
                    } else {
                        showMessage(getString(R.string.page_dashboard_generic_error))
                    }
                }
            } else if (it is IOException) {
                showMessage(getString(R.string.error_no_connectivity))
            } else if (it is CodeMismatchException) {
                showMessage(getString(R.string.error_wrong_code))
                analyticsError = "CodeMismatch"
            } else if (it is InvalidParameterException) {
                showMessage(getString(R.string.error_wrong_parametr))
                analyticsError = "InvalidParameter"
            } else if (it is UsernameExistsException) {
                showMessage(getString(R.string.error_user_exist))
                analyticsError = "UsernameExists"
            } else if (it is UserNotFoundException) {
                showMessage(getString(R.string.error_user_not_exist))
                analyticsError = "UserNotFound"
            } else if (it is NotAuthorizedException) {
                ErrorDialog(this).show()
                analyticsError = "NotAuthorized"
            } else if (it.localizedMessage?.contains("ERR_OUTAGE_IN_PROGRESS") == true) {
                // During a soft outage, the reason held in outageReason is shown, with a fixed
                // warning when none is set.
                showMessage(viewModel.outageReason ?: getString(R.string.page_outage_soft_warning))
            } else {
                showMessage(getString(R.string.page_dashboard_generic_error))
            }

            analytics.trackError(analyticsError, errorString)
        }
    }

    /**
     * Any exception from the sign-out call is dropped, so callers can sign out whether or not a
     * session exists.
     */
    private fun signOutSilently() {
        try {
            AWSMobileClient.getInstance().signOut()
        } catch (ex: Exception) {
        }
    }

    /**
     * Clears the API state, then replaces this activity with LoadActivity, so the back button
     * cannot return to signed-in screens.
     */
    fun logOut() {
        println("### logging out...")
        signOutSilently()
        Api.clear()

        startActivity(Intent(this, LoadActivity::class.java))
        finish()
    }

    fun showProgress() {
        findViewById<RelativeLayout>(ViewIds.progressView).visibility = View.VISIBLE
    }

    fun hideProgress() {
        findViewById<RelativeLayout>(ViewIds.progressView).visibility = View.GONE
    }

    fun showToolbar() {
        toolbar.styleToolbarText()
    }

    fun hideToolbar() {
        toolbar.removeToolbarDrawables()
    }

    fun hideBottomNavigation() {
        findViewById<ImageView>(ViewIds.imgMore).visibility = View.GONE
        findViewById<BottomNavigationView>(ViewIds.bottomNavigation).visibility = View.GONE
    }

    fun selectNavigationItem(id: Int) {
        findViewById<BottomNavigationView>(ViewIds.bottomNavigation).menu.getItem(id).isChecked = true
    }


    /**
     * The More overlay image returns only when the More item has no icon, which in the tab
     * listener means More is not the selected tab.
     */
    fun showBottomNavigation() {
        if (findViewById<BottomNavigationView>(ViewIds.bottomNavigation).menu.findItem(R.id.action_more).icon == null) {
            findViewById<ImageView>(ViewIds.imgMore).visibility = View.VISIBLE
        }

        findViewById<BottomNavigationView>(ViewIds.bottomNavigation).visibility = View.VISIBLE
    }

    /**
     * Null changes nothing. A positive count shows a badge with that number; zero or less removes
     * the badge.
     */
    fun updateMessageBadge(unreadMessagesCount: Int?) {
        unreadMessagesCount?.let {
            if (it > 0) {
                val drawable = findViewById<BottomNavigationView>(ViewIds.bottomNavigation).getOrCreateBadge(R.id.action_messages)

                drawable.number = it
                drawable.isVisible = true
                drawable.backgroundColor = resources.getColor(R.color.colorAccent)
            } else {
                findViewById<BottomNavigationView>(ViewIds.bottomNavigation).removeBadge(R.id.action_messages)
            }
        }
    }

    /**
     * Signs out and shows a full-screen overlay; its buttons hide it, open the portal, or finish
     * the activity.
     */
    fun showB2bError() {
        hideKeyboard(this)

        signOutSilently()

        findViewById<RelativeLayout>(ViewIds.b2bErrorContainer).visibility = View.VISIBLE

        analytics.logScreen("Page.B2BaccountInfo", this, bundleOf())
    }

    /**
     * For the next selectedIdentity change only; the observer clears it again after that change.
     */
    fun markHomeSelectionPending() {
        homeSelectionPending = true
    }

    /**
     * Whatever the list holds, this only enables the Documents item, which updateBottomNavigation
     * never enables itself.
     */
    fun enableDocuments(contracts: List<Contract>) {
        val commodityContracts = ArrayList<Contract>()

        for (contract in contracts) {
            if (contract.isCommodity()) {
                commodityContracts.add(contract)
            }
        }

        findViewById<BottomNavigationView>(ViewIds.bottomNavigation)
                .menu
                .findItem(R.id.action_documents)
                .isEnabled = true
    }

    /**
     * Standard and type two identities get Home, Messages and More enabled. Payments is disabled
     * for type one or type two, so a standard identity that is also type one still loses Payments.
     * Any other identity gets every item disabled, Documents included.
     */
    private fun updateBottomNavigation(selectedAccount: AccountGroup) {
        val toolbarMenu = findViewById<BottomNavigationView>(ViewIds.bottomNavigation)

        if (selectedAccount.isStandard || selectedAccount.isTypeTwo) {
            val homeItem = toolbarMenu.menu.findItem(R.id.action_home)
            homeItem.isEnabled = true

            val messageItem = toolbarMenu.menu.findItem(R.id.action_messages)
            messageItem.isEnabled = true

            val moreItem = toolbarMenu.menu.findItem(R.id.action_more)
            moreItem.isEnabled = true

            toolbarMenu.menu.findItem(R.id.action_more).icon = null
            findViewById<ImageView>(ViewIds.imgMore).visibility =  View.VISIBLE

            val paymentItem = toolbarMenu.menu.findItem(R.id.action_payment)
            paymentItem.isEnabled = !selectedAccount.isTypeOne && !selectedAccount.isTypeTwo
        } else {
            for (i in 0 until toolbarMenu.menu.size()) {
                val item = toolbarMenu.menu.getItem(i)
                item.isEnabled = false
            }
        }
    }

    /**
     * For tabs that are roots of their own section; the fragment is still added to the back stack.
     */
    private fun showRootFragment(fragment: Fragment) {
        hideProgress()
        this.navigate(fragment, null,true)
    }

    /**
     * Every fragment change in this activity goes through here, so the progress overlay is hidden
     * before the navigator swaps the fragment. The optional view is passed on to the navigator
     * unchanged.
     */
    fun navigate(fragment: Fragment, bundle: Bundle?, addToBackStack: Boolean, view: View? = null) {
        hideProgress()
        this.navigator.navigateTo(fragment, bundle, addToBackStack, view)
    }
}
