/*
 * Runs the account settings screen: it shows the user's name and email, the current lock method
 * and a dark-mode toggle, and routes taps to login-method setup, password change, contact-detail
 * change and account-deletion info. initViews wires every click action, while onViewCreated starts
 * observing account attributes and fills the labels and toggle state from authManager and
 * dataStore. The dark-mode handler writes the same DARK_MODE flag that onViewCreated reads back,
 * and it restarts MainActivity so the new night mode takes effect.
 */
package cz.mitabex.innosvet.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.datastore.SharedPrefsDataStore
import app.helpers.setClickAction
import app.helpers.setUnderline
import cz.mitabex.innosvet.R.id as ViewIds
import app.login.LoginCredentials
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.accounts.ChangeAccountContactDetailsFragment
import cz.mitabex.innosvet.fragment.accounts.DeleteAccountInfoFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.login.LoginMethodFragment
import cz.mitabex.innosvet.fragment.registration.ChangePasswordFragment
import cz.mitabex.innosvet.util.ParamKey
import com.google.android.material.transition.MaterialContainerTransform

class SettingsFragment : BaseFragment(), IRootFragment {

    private fun observeAccountInfo() {
        // Observing with viewLifecycleOwner ties updates to the view's lifetime, and a null
        // attribute map leaves the texts unchanged; if a name key is absent, Kotlin's nullable
        // string concatenation writes "null" into the name.
        navigationHost?.cognitoAttributes?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                requireView().findViewById<TextView>(ViewIds.txtUserName).text =
                    it["given_name"] + " " + it["family_name"]
                requireView().findViewById<TextView>(ViewIds.txtUserEmail).text =
                    it["email"]
            }
        })
    }

    override fun getLayoutResId(): Int = R.layout.fragment_settings

    override fun initViews() {
        setClickAction(requireView().findViewById<Button>(ViewIds.btnLoginMethod)) {
            // The stored lock method is reset to NONE before leaving, so the login-method screen
            // starts with no lock; the current login password goes along under ParamKey.PASSWORD,
            // and navigationHost must be present for that lookup.
            LoginCredentials(dataStore).method = LoginCredentials.LockMethod.NONE
            mainActivity?.run {
                hideBottomNavigation()
                navigate(
                    LoginMethodFragment(),
                    bundleOf(ParamKey.PASSWORD.name to navigationHost!!.loginPassword),
                    false
                )
            }
        }

        setClickAction(requireView().findViewById<Button>(ViewIds.btnChangePassword)) {
            openFragmentSharedElement(
                ChangePasswordFragment(),
                requireView().findViewById<Button>(ViewIds.btnChangePassword)
            )
        }

        setClickAction(requireView().findViewById<Button>(ViewIds.btnChangeContactDetails)) {
            openFragmentSharedElement(
                ChangeAccountContactDetailsFragment(),
                requireView().findViewById<Button>(ViewIds.btnChangeContactDetails)
            )
        }

        setClickAction(requireView().findViewById<TextView>(ViewIds.btnDarkMode)) {
            mainActivity?.hideBottomNavigation()
            // The new selected state is both persisted and used to pick the mode: selected forces
            // night mode, while unselected returns to following the system rather than forcing day
            // mode.
            it.isSelected = !it.isSelected
            dataStore.setFlag(SharedPrefsDataStore.Key.DARK_MODE, it.isSelected)
            if (it.isSelected)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            // A fresh MainActivity is started and the current one finished, so the whole interface
            // is rebuilt under the new night mode.
            val intent = Intent(context, MainActivity::class.java)
            startActivity(intent)
            activity?.finish()
        }

        requireView().findViewById<TextView>(ViewIds.txtDeleteAccount)
            .setUnderline()

        setClickAction(requireView().findViewById<TextView>(ViewIds.txtDeleteAccount)) {
            // Deleting takes two taps: the first only reveals the info text, and once it is
            // visible the next tap opens DeleteAccountInfoFragment with the link as the shared
            // element.
            if (requireView().findViewById<TextView>(ViewIds.txtDeleteAccountInfo).visibility == View.VISIBLE)
                openFragmentSharedElement(
                    DeleteAccountInfoFragment(),
                    requireView().findViewById<TextView>(ViewIds.txtDeleteAccount)
                )
            else requireView().findViewById<TextView>(ViewIds.txtDeleteAccountInfo).visibility =
                View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialContainerTransform()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        observeAccountInfo()

        // LockMethod.NONE or any other value falls through to the password label, as in NONE
        // giving page_login_switch_password.
        var method = when (authManager.method) {
            LoginCredentials.LockMethod.BIOMETRIC -> R.string.page_login_switch_biometric
            LoginCredentials.LockMethod.PIN -> R.string.page_login_switch_pin
            LoginCredentials.LockMethod.PATTERN -> R.string.page_login_switch_pattern
            else -> R.string.page_login_switch_password
        }

        requireView().findViewById<TextView>(ViewIds.txtLoginMethod).setText(method)

        requireView().findViewById<TextView>(ViewIds.btnDarkMode)
            .apply {
                // Restoring the toggle from the stored flag keeps it in step with the value the
                // click handler last saved.
                isSelected = dataStore.getFlag(SharedPrefsDataStore.Key.DARK_MODE)
            }

        refreshSettings()
    }

    private fun refreshSettings() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitleResId() = R.string.page_settings_title
}
