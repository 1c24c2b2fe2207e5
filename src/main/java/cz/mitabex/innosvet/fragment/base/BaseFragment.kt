/*
 * Shared base for the app's screens, all hosted by MainActivity, which does the navigation,
 * progress, error display and view model access. Each screen names its layout, and optionally its
 * title, through the overridable ids. onViewCreated then sets the title, creates the PDF share
 * helper, runs initViews and logs the screen. Every navigate and openFragment overload funnels
 * into one four-argument navigate, which tags the shared view and hands off to the activity.
 * Dialogs, toasts and tracking all need the fragment attached, either through requireContext or by
 * checking the activity.
 */
@file:Suppress("INAPPLICABLE_JVM_NAME")
package cz.mitabex.innosvet.fragment.base

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.text.TextUtils
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.helpers.PdfShareHelper
import app.login.LoginCredentials
import app.viewmodel.AppViewModel
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.MainActivity
import analytics.AnalyticsTracker
import dialog.ConfirmCallback
import dialog.MessageDialog
import navigation.Navigator
import app.datastore.SharedPrefsDataStore

abstract class BaseFragment : Fragment() {

	// Screens give their layout and title either as these functions or as the properties below.
	@JvmName("layoutResIdOf") open fun getLayoutResId(): Int = layoutResId
	/**
	 * Both lookups fall back to defaultId (0), so a subclass must override a layout id or
	 * inflation in onCreateView has no layout to load.
	 */
	@JvmName("titleResIdOf") open fun getTitleResId(): Int = titleResId
	@get:JvmName("layoutResIdValue") open val layoutResId: Int = defaultId
	@get:JvmName("titleResIdValue") open val titleResId: Int = defaultId

	lateinit var fileManager: PdfShareHelper
	val dataStore: SharedPrefsDataStore by lazy {
		SharedPrefsDataStore(
			requireContext()
		)
	}
	val authManager: LoginCredentials by lazy { LoginCredentials(dataStore) }
	val analytics: AnalyticsTracker by lazy { AnalyticsTracker(requireContext()) }

	open fun getDefaultArguments(): Bundle {
		return bundleOf()
	}

	val navigator: Navigator?
		get() {
			return mainActivity?.navigator
		}

	val mainActivity: MainActivity?
		get() {
			return activity as MainActivity?
		}

	val navigationHost: AppViewModel?
		get() = mainActivity?.viewModel
	// An extension, so a screen may still declare its own appViewModel.
	val BaseFragment.appViewModel get() = navigationHost
	@JvmName("appViewModelOf") fun getAppViewModel() = navigationHost

	/**
	 * Values left in the app view model by the meter scanner (high tariff in scannedHighTariff, low tariff in scannedLowTariff)
	 * are copied into the reading fields once, then cleared so a later resume does not apply them again.
	 */
	fun takeScannedReadings(high: EditText, low: EditText) {
		// TextUtils.isEmpty counts null as empty, so a missing scan or a null host leaves the
		// field's current text untouched.
		if (!TextUtils.isEmpty(navigationHost?.scannedHighTariff)) {
			high.setText(navigationHost?.scannedHighTariff)
		}
		if (!TextUtils.isEmpty(navigationHost?.scannedLowTariff)) {
			low.setText(navigationHost?.scannedLowTariff)
		}
		// Both values are cleared even when only one was applied, so a half-filled scan is never
		// reused.
		navigationHost?.scannedHighTariff = null
		navigationHost?.scannedLowTariff = null
	}

	fun isDarkTheme(): Boolean {
		// Masking keeps only the night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
		// yield false.
		return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
	}

	private fun trackDefaultScreen() {
		trackScreen(getDefaultArguments())
	}

	open fun trackScreen(arguments: Bundle) {
		analytics.logScreen(this, arguments)
	}

	fun trackEvent(eventName: String) {
		val activity: FragmentActivity? = activity
		// When detached there is no activity to log against, so the event is dropped.
		if (activity != null) {
			analytics.logEvent(eventName, activity, getDefaultArguments())
		}
	}

	fun navigate(fragment: Fragment, arguments: Bundle?, view: View? = null) {
		navigate(fragment, arguments, true, view)
	}

	/**
	 * Every other navigate, openFragment and navigateTo overload ends here. The short forms
	 * default addToBackStack to true and arguments to null.
	 */
	fun navigate(fragment: Fragment, arguments: Bundle?, addToBackStack: Boolean, view: View? = null) {
		// The arguments are set even when null, and even if no MainActivity is attached, replacing
		// any the fragment already had.
		fragment.arguments = arguments
		// Shared element transitions need a name on the source view
		if (view != null && view.transitionName == null) {
			view.transitionName = containerTransitionName
		}

		val activity: MainActivity? = mainActivity
		// With no MainActivity host the call silently does nothing.
		if (activity != null) {
			activity.navigate(fragment, arguments, addToBackStack, view)
		}
	}

	fun navigate(fragment: Fragment, view: View? = null) {
		navigate(fragment, null, true, view)
	}

	fun navigate(fragment: Fragment, addToBackStack: Boolean, view: View? = null) {
		navigate(fragment, null, addToBackStack, view)
	}

	fun openFragment(fragment: Fragment, arguments: Bundle?, view: View? = null) = navigate(fragment, arguments, view)
	fun openFragment(fragment: Fragment, arguments: Bundle?, addToBackStack: Boolean, view: View? = null) = navigate(fragment, arguments, addToBackStack, view)
	fun openFragment(fragment: Fragment, view: View? = null) = navigate(fragment, view)
	fun openFragment(fragment: Fragment, addToBackStack: Boolean, view: View? = null) = navigate(fragment, addToBackStack, view)
	fun openFragmentSharedElement(fragment: Fragment, sharedElementView: View?) = navigate(fragment, sharedElementView)
	/**
	 * The toolbar flag is passed on as addToBackStack.
	 */
	fun openFragmentTransition(fragment: Fragment, arguments: Bundle?, toolbar: Boolean = true, view: View? = null) = navigate(fragment, arguments, toolbar, view)
	/**
	 * keepHistory is passed on as addToBackStack.
	 */
	fun openFragmentConditional(fragment: Fragment, keepHistory: Boolean, view: View? = null) = navigate(fragment, keepHistory, view)
	fun navigateTo(fragment: Fragment, addToBackStack: Boolean = true, view: View? = null) = navigate(fragment, addToBackStack, view)
	fun navigateTo(fragment: Fragment, arguments: Bundle?, addToBackStack: Boolean = true, view: View? = null) = navigate(fragment, arguments, addToBackStack, view)

	open fun openUrl(url: String) {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		// Uri.parse does not validate the url. A url that no app can open is caught here and
		// reported in a message dialog instead of crashing.
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			showMessage("Aplikace nenalezena")
		}
	}

	fun reportError(e: Throwable?) {
		mainActivity?.showError(e)
	}

	fun showError(error: Throwable?) = mainActivity?.showError(error)
	fun showError(message: String) = showMessage(message)
	fun showProgress() = mainActivity?.showProgress()
	fun hideProgress() = mainActivity?.hideProgress()

	fun showConfirm(
		title: String?,
		message: String,
		okButtonText: String,
		confirmCallback: ConfirmCallback, cancelable: Boolean = false
	) {
		MessageDialog(requireContext(), message, title, confirmCallback)
			.withButtonText(okButtonText)
			.withCancelable(cancelable)
			.show()
	}

	fun showConfirmDialog(message: String, title: String?, confirm: String, callback: ConfirmCallback, cancelable: Boolean = false) = showConfirm(title, message, confirm, callback, cancelable)
	/**
	 * Adapts a lambda to ConfirmCallback, so only the confirm action is handled and cancelable
	 * stays false.
	 */
	fun showConfirmDialog(message: String, title: String?, confirm: String, onOK: () -> Unit) = showConfirmDialog(message, title, confirm, object : ConfirmCallback { override fun onConfirm() = onOK() })

	fun showMessage(message: String) {
		MessageDialog(requireContext(), message, null).show()
	}

	fun showMessageWithTitle(title: String, message: String) {
		MessageDialog(requireContext(), title, message).show()
	}

	fun showToast(@StringRes message: Int) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
	}

	fun showToast(message: String?) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Set for every screen so that views named in navigate animate into it.
		sharedElementEnterTransition = MaterialContainerTransform()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		parent: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return layoutInflater.inflate(getLayoutResId(), parent, false)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The toolbar's up button is treated as back, and returning true consumes the click.
		return if (item.itemId == android.R.id.home) {
			activity?.onBackPressed()
			true
		} else {
			super.onOptionsItemSelected(item)
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		// Relies on fileManager having been set in onViewCreated. onPermissionsGranted runs only
		// when the helper reports the result as handled.
		if (fileManager.handlePermissionResult(requestCode, permissions, grantResults)) {
			onPermissionsGranted()
		}
	}

	override fun onResume() {
		super.onResume()
		// The toolbar is hidden on every resume before the activity is told which screen is now
		// shown.
		mainActivity?.hideToolbar()
		mainActivity?.onFragmentChanged(this)
	}

	open fun onPermissionsGranted() {}

	/**
	 * requireView throws if the view is not created yet or already destroyed; getCachedView
	 * returns null instead.
	 */
	fun <T : View> BaseFragment.find(id: Int): T = requireView().findViewById(id)
	open fun getCachedView(id: Int): View? = view?.findViewById(id)
	open fun clearViewCache() {}
	open fun clearFindViewByIdCache() {}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Only a positive id sets a title, so 0 (defaultId and the companion aliases) keeps the
		// activity's current title.
		if (getTitleResId() > 0) {
			mainActivity?.setTitle(getTitleResId())
		}
		// The host must be a MainActivity: the cast in mainActivity throws for any other activity,
		// and !! throws when detached.
		fileManager = PdfShareHelper(mainActivity!!)
		initViews()
		if (shouldLogScreen()) {
			trackDefaultScreen()
		}
	}

	/**
	 * A subclass that overrides initViews without calling super skips setListeners.
	 */
	open fun initViews() = setListeners()
	open fun setListeners() {}

	/**
	 * Logging can be switched off by overriding either this property or shouldLogScreen().
	 */
	open val shouldLogScreen = true
	open fun isRefreshEnabled() = true
	open fun isMainScreen() = true
	open fun hasBottomNavigation() = true
	open fun shouldLogScreen(): Boolean {
		return shouldLogScreen
	}

	companion object {
		val defaultId = 0
		val contractKey = "contract"
		val containerStatusKey = "containerStatus"
		val containerTransitionName = "container"
		val clearTitleResId = defaultId
		fun noTitleResId() = defaultId
		fun defaultTitleResId() = defaultId

	}
}
