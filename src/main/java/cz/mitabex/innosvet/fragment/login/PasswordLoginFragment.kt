/*
 * Password sign-in screen, which also offers biometric unlock when a previous login stored that
 * method. onViewCreated first signs out of the AWS mobile client. Then, if the stored method is
 * BIOMETRIC, it waits 200 ms and builds a BiometricAuthenticator. A successful prompt yields a
 * cipher that decrypts the saved password, which goes with the stored email to viewModel.login.
 * The login button runs a chain of input checks before calling the same viewModel.login. Other
 * controls toggle password masking or open registration or password help.
 */
package cz.mitabex.innosvet.fragment.login

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import app.helpers.Validators
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import app.login.BiometricAuthenticator
import app.login.KeyStoreManager
import app.login.LoginCredentials
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.registration.RegistrationFragment
import javax.crypto.Cipher

class PasswordLoginFragment : BaseLoginFragment() {

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.btnLogin).setClickAction {
            requireView().findViewById<EditText>(ViewIds.etAddEmail)
                .setBackgroundResource(R.drawable.bg_edittext)
            val name = requireView().findViewById<EditText>(ViewIds.etAddEmail).text.toString()
            val trim = name.trim().replace(" ", "")
            // The checks run in order and only the first failing one reports. The email background
            // is reset beforehand, so an earlier error mark clears when the input becomes valid.
            when {
                Validators.isValidEmail(trim).not() -> {
                    showMessage(getString(R.string.validation_error_email))
                    requireView().findViewById<EditText>(ViewIds.etAddEmail)
                        .setBackgroundResource(R.drawable.bg_edittext_error)

                }
                trim.contains(".@") -> {
                    showMessage(getString(R.string.validation_error_email_last_character))
                    requireView().findViewById<EditText>(ViewIds.etAddEmail)
                        .setBackgroundResource(R.drawable.bg_edittext_error)
                }
                // Only an empty password is blocked; a password of spaces passes on to login
                // unchanged, since it is not trimmed.
                requireView().findViewById<EditText>(ViewIds.etAddPassword).text!!.isEmpty() -> {
                    showMessage(getString(R.string.validation_error_password))
                    requireView().findViewById<EditText>(ViewIds.etAddEmail)
                        .setBackgroundResource(R.drawable.bg_edittext_error)
                }
                else -> {

                    // A short password is only reported to analytics; for example, an 8-character
                    // password logs the event and login still goes ahead.
                    if (requireView().findViewById<EditText>(ViewIds.etAddPassword).text.toString().length < 9) {
                        analytics.logEvent(
                            "PasswordTooShort",
                            "PasswordTooShort"
                        )
                    }

                    viewModel.login(
                        trim,
                        requireView().findViewById<EditText>(ViewIds.etAddPassword).text.toString()
                    )
                }
            }
        }

        // The icon's selected state means the password is currently shown. It starts unselected,
        // so the first tap switches to plain text, and the flag is flipped after the input type
        // changes.
        requireView().findViewById<ImageView>(ViewIds.ivShowPassword).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                when (v.isSelected) {
                    true -> requireView().findViewById<EditText>(ViewIds.etAddPassword).inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    else -> requireView().findViewById<EditText>(ViewIds.etAddPassword).inputType =
                        InputType.TYPE_CLASS_TEXT
                }

                v.isSelected = !v.isSelected
            }
        })

        requireView().findViewById<Button>(ViewIds.btnRegistration).setClickAction {
            openFragmentSharedElement(
                fragment = RegistrationFragment(),
                sharedElementView = it
            )
        }

        requireView().findViewById<TextView>(ViewIds.tvForgotPassword).setClickAction {
            openFragmentSharedElement(
                fragment = PasswordHelpWebViewFragment(),
                sharedElementView = it
            )
        }
    }

    override fun getTitleResId() = clearTitleResId

    override fun getLayoutResId() =
        R.layout.fragment_login_password

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        try {
            // Runs every time the view is created, before any biometric attempt; any exception
            // from signOut is swallowed.
            AWSMobileClient.getInstance().signOut()
        } catch (e: Exception) {
            // a failed sign-out is ignored
        }

        if (authManager.method == LoginCredentials.LockMethod.BIOMETRIC) {
            // activity?.let skips the prompt if the fragment has lost its activity during the 200
            // ms wait.
            view.postDelayed({
                activity?.let { act ->
                    BiometricAuthenticator(
                        activity = act,
                        keyManager = KeyStoreManager(),
                        credentials = object : BiometricAuthenticator.AuthCallback() {
                            override fun onAuthenticated(cipher: Cipher) {
                                // dont do anything if outage
                                if (mainActivity?.hardOutage == true) return
                                // Email and encrypted password come from the same stored
                                // credentials; a failure to decrypt or to start login shows the
                                // biometric error instead of crashing.
                                val username = authManager.email
                                try {
                                    val password = authManager.getPassword(cipher)
                                    viewModel.login(username, password)
                                } catch (e: Exception) {
                                    showMessage(getString(R.string.error_biometric))
                                }
                            }
                        }

                    ).apply {
                        // getAvailability is asked once per screen entry; any code not listed does
                        // nothing, with no prompt and no message.
                        when (getAvailability()) {
                            BiometricManager.BIOMETRIC_SUCCESS -> startBiometricAuth(this)
                            // Once the method is NONE, this screen no longer offers the prompt
                            // until a method is set again. HW_UNAVAILABLE and NO_HARDWARE keep
                            // BIOMETRIC, so the prompt is tried again next time.
                            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                                showToast(R.string.page_login_password_no_fingerprints)
                                // no method available any more, set NONE and wait for user to sign in with password
                                authManager.method = LoginCredentials.LockMethod.NONE
                            }
                            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> showToast(
                                R.string.page_login_password_fingerprints_unavailable
                            )
                        }
                    }
                }
            }, 200)
        }
        // isChangeMode comes from the base fragment; it only swaps the title to the confirm text,
        // and the login flow stays the same.
        if (isChangeMode) {
            requireView().findViewById<TextView>(ViewIds.tvTitle).setText(R.string.page_login_password_confirm)
        }
    }

    /**
     * Exceptions thrown while starting the prompt are turned into the biometric error message;
     * results of the prompt itself arrive through the AuthCallback.
     */
    private fun startBiometricAuth(biometricAuthenticator: BiometricAuthenticator) {
        try {
            biometricAuthenticator.authenticate()
        } catch (e: Exception) {
            showMessage(getString(R.string.error_biometric))
        }
    }
}
