/*
 * Lets the user choose how the app will be unlocked after a password sign-in. It keeps exactly one
 * of four option views selected and mirrors that choice in loginMethod. onViewCreated reads the
 * required password argument and shows or hides the biometric option, and initViews wires the
 * taps. On continue, PIN and pattern pass the password on to their own setup screens. Password and
 * biometric are written straight into LoginCredentials before the dashboard opens.
 */
package cz.mitabex.innosvet.fragment.login

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.core.os.bundleOf
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import app.login.BiometricAuthenticator
import app.login.KeyStoreManager
import app.login.LoginCredentials
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey

class LoginMethodFragment : BaseFragment() {

    /**
     * Filled from the arguments in onViewCreated; it is read only by the continue handler, which
     * runs after the view exists, so the lateinit is set by then.
     */
    private lateinit var password: String
    /**
     * Starts as PASSWORD to match the option view selected by default in initViews; each option
     * handler overwrites it.
     */
    var loginMethod = LoginCredentials.LockMethod.PASSWORD

    override fun getTitleResId() = BaseFragment.clearTitleResId

    override fun getLayoutResId() = R.layout.fragment_login_method

    /**
     * Every option handler calls this before selecting its own view, so at most one option is
     * shown as selected at a time.
     */
    private fun clearSelection() {
        requireView().findViewById<TextView>(ViewIds.btnPassword).isSelected = false
        requireView().findViewById<TextView>(ViewIds.btnPin).isSelected = false
        requireView().findViewById<TextView>(ViewIds.btnPattern).isSelected = false
        requireView().findViewById<TextView>(ViewIds.btnBiometric).isSelected = false
    }

    override fun initViews() {
        requireView().findViewById<TextView>(ViewIds.btnPassword).isSelected = true // password selected by default

        requireView().findViewById<TextView>(ViewIds.btnPassword).setClickAction {
            clearSelection()
            requireView().findViewById<TextView>(ViewIds.btnPassword).isSelected = true
            loginMethod = LoginCredentials.LockMethod.PASSWORD
        }
        requireView().findViewById<TextView>(ViewIds.btnPin).setClickAction {
            clearSelection()
            requireView().findViewById<TextView>(ViewIds.btnPin).isSelected = true
            loginMethod = LoginCredentials.LockMethod.PIN
        }
        requireView().findViewById<TextView>(ViewIds.btnPattern).setClickAction {
            clearSelection()
            requireView().findViewById<TextView>(ViewIds.btnPattern).isSelected = true
            loginMethod = LoginCredentials.LockMethod.PATTERN
        }
        requireView().findViewById<TextView>(ViewIds.btnBiometric).setClickAction {
            // Availability is checked again on tap because it can change after onViewCreated
            // showed or hid the button. On any other code the selection and loginMethod stay as
            // they were.
            when (BiometricAuthenticator.checkAvailability(requireContext())) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    clearSelection()
                    requireView().findViewById<TextView>(ViewIds.btnBiometric).isSelected = true
                    loginMethod = LoginCredentials.LockMethod.BIOMETRIC
                }
                else -> showToast(R.string.page_login_password_no_fingerprints)
            }
        }
        // Routes on the current loginMethod: PIN and PATTERN open a setup screen, and every other
        // value, PASSWORD, BIOMETRIC or NONE, is saved here.
        requireView().findViewById<Button>(ViewIds.btnContinue).setClickAction {
            if (loginMethod == LoginCredentials.LockMethod.PIN) {
                // Nothing is stored for PIN here; the PIN screen receives the password and CHANGE
                // set to true in its arguments.
                openFragmentTransition(
                    PinLoginFragment(),
                    bundleOf(
                        ParamKey.PASSWORD.name to password,
                        ParamKey.CHANGE.name to true
                    ),
                    false
                )
            } else if (loginMethod == LoginCredentials.LockMethod.PATTERN) {
                openFragmentTransition(
                    PatternLoginFragment(),
                    bundleOf(
                        ParamKey.PASSWORD.name to password,
                        ParamKey.CHANGE.name to true
                    ),
                    false
                )
            } else {
                // A fresh LoginCredentials over the fragment's dataStore; both the method and, for
                // biometric, the password are persisted through it.
                val c = LoginCredentials(dataStore)
                if (loginMethod == LoginCredentials.LockMethod.BIOMETRIC) {
                    // The password is kept only for biometric unlock, encrypted with a keystore
                    // cipher; the !! throws if getEncryptCipher returns null.
                    c.setPassword(password, KeyStoreManager().getEncryptCipher()!!)
                }
                c.method = loginMethod
                openFragment(DashboardFragment(), addToBackStack = false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both the arguments bundle and the PASSWORD entry are required; a missing one throws
        // here.
        password = arguments!!.getString(ParamKey.PASSWORD.name)!!
        // SUCCESS and NONE_ENROLLED show the button, HW_UNAVAILABLE and NO_HARDWARE hide it. Any
        // other code leaves the visibility from the layout.
        when (BiometricAuthenticator.checkAvailability(requireContext())) {
            BiometricManager.BIOMETRIC_SUCCESS, BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
            -> requireView().findViewById<TextView>(ViewIds.btnBiometric).visibility = View.VISIBLE
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
            -> requireView().findViewById<TextView>(ViewIds.btnBiometric).visibility = View.GONE
        }
    }
}
