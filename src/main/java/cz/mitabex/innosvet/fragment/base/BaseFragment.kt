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
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.helpers.PdfShareHelper
import authentication.AuthManager
import app.viewmodel.AppViewModel
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.MainActivity
import analytics.Analytics
import dialog.ConfirmCallback
import dialog.MessageDialog
import navigation.Navigator
import store.PreferencesDataStore

abstract class BaseFragment : Fragment() {

	abstract fun getLayoutResId(): Int
	abstract fun getTitleResId(): Int

	lateinit var fileManager: PdfShareHelper
	/**
	 * Lazy so the context is read on first use. First access must come while attached, or
	 * requireContext throws. The instance is then kept for this fragment's life.
	 */
	val dataStore: PreferencesDataStore by lazy {
		PreferencesDataStore(
			requireContext()
		)
	}
	val authManager: AuthManager by lazy { AuthManager(dataStore) }
	val analytics: Analytics by lazy { Analytics(requireContext()) }

	fun goBack() {
		mainActivity?.hideProgress()
	}

	open fun getDefaultArguments(): Bundle {
		return bundleOf()
	}

	val appComponent: Navigator?
		get() {
			return mainActivity?.navigator
		}

	val mainActivity: MainActivity?
		get() {
			// Null while detached. A host that is not MainActivity throws ClassCastException
			// instead of giving null.
			return activity as MainActivity?
		}

	val navigationHost: AppViewModel?
		get() = mainActivity?.viewModel

	fun isDarkTheme(): Boolean {
		// The mask keeps only the night bits, so this is true only for UI_MODE_NIGHT_YES and false
		// for NO or UNDEFINED.
		return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
	}

	private fun trackDefaultScreen() {
		trackScreen(getDefaultArguments())
	}

	open fun trackScreen(arguments: Bundle?) {
		analytics.logScreen(this, arguments)
	}

	fun trackEvent(eventName: String) {
		val activity: FragmentActivity? = activity
		if (activity != null) {
			analytics.logEvent(eventName, activity, getDefaultArguments())
		}
	}

	fun navigate(fragment: Fragment, arguments: Bundle?, view: View? = null) {
		navigate(fragment, arguments, true, view)
	}

	fun navigate(fragment: Fragment, arguments: Bundle?, animate: Boolean, view: View? = null) {
		// A null bundle replaces any arguments already set on the fragment.
		fragment.arguments = arguments
		// Shared element transitions need a name on the source view
		if (view != null && view.transitionName == null) {
			view.transitionName = containerTransitionName
		}

		val activity: MainActivity? = mainActivity
		if (activity != null) {
			activity.navigate(fragment, arguments, animate, view)
		}
	}

	fun navigate(fragment: Fragment, view: View? = null) {
		navigate(fragment, null, true, view)
	}

	fun navigate(fragment: Fragment, animate: Boolean, view: View? = null) {
		navigate(fragment, null, animate, view)
	}

	open fun openUrl(url: String) {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
		// The catch covers a URI that no installed app can open.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			showMessage("Aplikace nenalezena")
		}
	}

	fun reportError(e: Throwable) {
		mainActivity?.showError(e)
	}

	fun showConfirm(
		title: String,
		message: String,
		okButtonText: String,
		confirmCallback: ConfirmCallback, cancelable: Boolean = false
	) {
		MessageDialog(requireContext(), title, message, confirmCallback)
			.withButtonText(okButtonText)
			.withCancelable(cancelable)
			.show()
	}

	fun showMessage(message: String) {
		MessageDialog(requireContext(), message, null).show()
	}

	fun showMessageWithTitle(title: String, message: String) {
		MessageDialog(requireContext(), title, message).show()
	}

	fun refreshMainNavigation() {
		mainActivity?.showProgress()
	}

	fun showToast(@StringRes message: Int) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
	}

	fun showToast(message: String?) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Works with the transition name given to the source view in navigate.
		sharedElementEnterTransition = MaterialContainerTransform()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		parent: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		return layoutInflater.inflate(getLayoutResId(), parent, false)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The toolbar up arrow behaves like the back button.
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
		if (fileManager.handlePermissionResult(requestCode, permissions, grantResults)) {
			onPermissionsGranted()
		}
	}

	override fun onResume() {
		super.onResume()
		mainActivity?.hideToolbar()
		mainActivity?.onFragmentChanged(this)
	}

	open fun onPermissionsGranted() {}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A value of 0 or below means this screen sets no title.
		if (getTitleResId() > 0) {
			mainActivity?.setTitle(getTitleResId())
		}
		// Assigned here rather than at construction because it needs the hosting MainActivity. A
		// permission result arriving before the view exists would hit the uninitialised lateinit
		// at line 181.
		fileManager = PdfShareHelper(mainActivity!!)
		// Views are set up before the screen is logged, and subclasses can opt out through
		// shouldLogScreen.
		initViews()
		if (shouldLogScreen()) {
			trackDefaultScreen()
		}
	}

	abstract fun initViews()

	open fun shouldLogScreen(): Boolean {
		return true
	}

	companion object {
		val defaultId = 0
		val contractKey = "contract"
		val containerStatusKey = "containerStatus"
		val containerTransitionName = "container"

	}
}
