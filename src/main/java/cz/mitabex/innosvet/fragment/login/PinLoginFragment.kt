/*
 * Provides PIN login, or PIN setup when no lock method is stored yet, using a four-digit
 * CirclePinField. The keyboard Done action, completing the last digit and the submit button all
 * lead to checkPin, which ignores any input that is not exactly four characters long. In setup
 * mode the first PIN is kept in firstPin and a second matching entry is required; then the
 * password from the arguments is encrypted under that PIN and the method is set to PIN. submitPin
 * serves both setup and unlock: it decrypts the stored password with the PIN and calls
 * viewModel.login. If anything on that path throws, the attempt counts as failed, and once
 * retryCount reaches 1 the app returns to the load screen.
 */
package cz.mitabex.innosvet.fragment.login

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import com.poovam.pinedittextfield.CirclePinField
import com.poovam.pinedittextfield.PinField
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.registration.RegistrationFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.hideKeyboard
import app.helpers.setClickAction
import app.helpers.toggleKeyboard
import app.login.KeyStoreManager
import app.login.LoginCredentials
import cz.mitabex.innosvet.R.id as ViewIds

class PinLoginFragment: BaseLoginFragment() {

    private var password: String? = null
    private val root get() = requireView()
    /**
     * The first PIN entered during setup; null means the next complete entry is taken as the first
     * one.
     */
    private var firstPin: String? = null
    /**
     * Set to true only in onViewCreated, when no lock method is stored at that time; nothing later
     * in this class clears it.
     */
    private var setupMode: Boolean = false

    override val layoutResId = R.layout.fragment_login_pin

    override fun initViews() {
        root.findViewById<CirclePinField>(ViewIds.etPin).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // PIN entered by Enter key
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returns true only for Done, which consumes that action; other actions are left
                // to default handling.
                val pinEntered = actionId == EditorInfo.IME_ACTION_DONE
                if (pinEntered) {
                    mainActivity?.hideKeyboard()
                    checkPin()
                }
                return pinEntered
            }
        })

        root.findViewById<CirclePinField>(ViewIds.etPin).setOnTextCompleteListener(object : PinField.OnTextCompleteListener {
            // Last PIN digit entered
            override fun onTextComplete(pin: String?): Boolean {
                checkPin()
                return false
            }
        })

        root.findViewById<TextView>(ViewIds.btnPassword).setClickAction {
            openFragment(PasswordLoginFragment())
        }

        root.findViewById<Button>(ViewIds.btnSubmit).setClickAction {
            // Shorter input is ignored here, and checkPin repeats the check and requires exactly
            // four characters.
            if (root.findViewById<CirclePinField>(ViewIds.etPin).text!!.length < 4) {
                return@setClickAction
            }
            checkPin()
        }

        root.findViewById<Button>(ViewIds.btnRegistration).setClickAction {
            openFragmentSharedElement(RegistrationFragment(), it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        password = arguments?.getString(ParamKey.PASSWORD.name)
        root.findViewById<TextView>(ViewIds.txtEmail).text = authManager.getEmail()

        // With no lock stored, the fragment enters setup mode and the password alternative is
        // hidden.
        if (authManager.getMethod() == LoginCredentials.LockMethod.NONE) {
            setupMode = true
            root.findViewById<TextView>(ViewIds.btnPassword).visibility = View.GONE
        }
        else {
            // The Done action is enabled only outside setup mode.
            root.findViewById<CirclePinField>(ViewIds.etPin).imeOptions = EditorInfo.IME_ACTION_DONE
        }

        if (isChangeMode) {
            root.findViewById<TextView>(ViewIds.txtPinTitle).setText(R.string.page_login_pin_confirm_pin)
            root.findViewById<Button>(ViewIds.btnSubmit).text = getString(R.string.page_login_pin_setup)
            // In change mode, focus and the keyboard are delayed by 200 ms; isAdded is checked
            // because the fragment may have been removed before the delay ends.
            root.findViewById<CirclePinField>(ViewIds.etPin).postDelayed({
                if (isAdded) {
                    root.findViewById<CirclePinField>(ViewIds.etPin).requestFocus()
                    mainActivity?.toggleKeyboard()
                }
            }, 200)
        }
        else {
            root.findViewById<CirclePinField>(ViewIds.etPin).requestFocus()
            mainActivity?.toggleKeyboard()
        }
    }

    // In setup mode the PIN has to be entered twice before it is stored
    private fun checkPin() {
        // Example: "123" or "12345" returns at once, and only "1234"-length input gets past this
        // check.
        if (root.findViewById<CirclePinField>(ViewIds.etPin).text!!.length != 4) return

        if (setupMode) {
            if (firstPin == null) {
                // The field is cleared so the same four-digit field can take the repeat entry.
                firstPin = root.findViewById<CirclePinField>(ViewIds.etPin).text.toString()
                root.findViewById<TextView>(ViewIds.txtPinTitle).setText(R.string.page_login_pin_enter_pin2)
                root.findViewById<CirclePinField>(ViewIds.etPin).setText("")
            }
            else if (root.findViewById<CirclePinField>(ViewIds.etPin).text.toString() == firstPin) {
                // The password argument is required here; the PIN text is both the key for the
                // encrypt cipher and the value passed on to submitPin.
                authManager.setPassword(password!!,
                                               KeyStoreManager().getPasswordEncryptCipher(
                                                   root.findViewById<CirclePinField>(ViewIds.etPin).text.toString())!!)
                authManager.setMethod(LoginCredentials.LockMethod.PIN)
                submitPin(root.findViewById<CirclePinField>(ViewIds.etPin).text.toString())
            }
            else {
                // On a mismatch, firstPin is reset and the title goes back to the first-entry
                // text, so setup starts over.
                root.findViewById<TextView>(ViewIds.txtPinTitle).setText(R.string.page_login_pin_enter_pin)
                root.findViewById<TextView>(ViewIds.txtInfo).visibility = View.VISIBLE
                root.findViewById<TextView>(ViewIds.txtInfo).setText(R.string.page_login_pin_not_match)
                root.findViewById<CirclePinField>(ViewIds.etPin).setText("")
                firstPin = null
            }
        }
        else submitPin(root.findViewById<CirclePinField>(ViewIds.etPin).text.toString())
    }

    private fun submitPin(pin: String) {
        try {
            showProgress()
            mainActivity?.hideKeyboard()

            // A failure to get the cipher or the password is handled by the catch below as a wrong
            // PIN.
            val pass = authManager.getPassword(KeyStoreManager().getPasswordDecryptCipher(pin))
            viewModel.login(authManager.getEmail(), pass)
        }
        catch (e: Exception) {
            hideProgress()
            // Example: with retryCount 3, failures show 2 and then 1 attempts left, and the third
            // failure returns to the load screen; the field is cleared after each shown failure.
            if (retryCount == 1) {
                returnToLoadScreen()
            }
            else {
                root.findViewById<TextView>(ViewIds.txtInfo).visibility = View.VISIBLE
                root.findViewById<TextView>(ViewIds.txtInfo).text =
                    getString(R.string.page_login_pin_wrong) + getString(R.string.page_login_pin_attempts, --retryCount)
                root.findViewById<CirclePinField>(ViewIds.etPin).setText("")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitleResId() = BaseFragment.defaultTitleResId()
}
