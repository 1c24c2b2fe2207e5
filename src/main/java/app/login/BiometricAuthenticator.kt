/*
 * Shows the system biometric prompt tied to a decrypt cipher from KeyStoreManager and gives that
 * cipher, once the user is verified, to an AuthCallback. authenticate builds a BiometricPrompt
 * that runs its callbacks on the main thread. Errors and rejected attempts only show short toasts.
 * Success passes the cipher from the result's crypto object to the callback. The companion
 * function reports whether biometric login can be used at all, so callers can check it before
 * calling authenticate.
 */
package app.login

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cz.mitabex.innosvet.R
import javax.crypto.Cipher

@SuppressLint("NewApi")
class BiometricAuthenticator(
    private val activity: FragmentActivity,
    private val keyManager: KeyStoreManager,
    private val credentials: AuthCallback
) {

    /**
     * Receives the cipher only after the prompt succeeds, so it can decrypt a stored value, for
     * example through LoginCredentials.getPassword.
     */
    abstract class AuthCallback {
        abstract fun onAuthenticated(cipher: Cipher)
    }

    fun authenticate() {
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt =
            BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // Ends the prompt session, including when the user taps the negative cancel
                    // button, so errString is shown for cancellations too.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        Toast.makeText(
                            getActivity(),
                            "Authentication error: $errString",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // The prompt was started with a CryptoObject, so the result carries that
                        // same cipher, now unlocked by the user's biometric check for use with the
                        // auth-bound private key.
                        getCredentials().onAuthenticated(result.cryptoObject!!.cipher!!)
                    }

                    // Called for a single rejected biometric while the prompt stays open, so the
                    // user can try again.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        Toast.makeText(getActivity(), "Authentication failed", Toast.LENGTH_SHORT)
                            .show()
                    }
                })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.page_login_biometric_title))
            .setDescription(activity.getString(R.string.page_login_biometric_description))
            .setNegativeButtonText(activity.getString(R.string.common_button_cancel)).build()

        // getDecryptCipher can throw before any prompt appears, for example when new enrollment
        // invalidated the key; that exception leaves authenticate uncaught.
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(keyManager.getDecryptCipher()))
    }

    fun getAvailability() = checkAvailability(activity)

    fun getCredentials() = credentials

    fun getActivity() = activity

    companion object {

        /**
         * Returns one of:
         *
         * BIOMETRIC_SUCCESS
         * BIOMETRIC_ERROR_NO_HARDWARE
         * BIOMETRIC_ERROR_HW_UNAVAILABLE
         * BIOMETRIC_ERROR_NONE_ENROLLED
         */
        fun checkAvailability(context: Context): Int {
            val biometricManager = BiometricManager.from(context)
            // Uses the no-argument canAuthenticate, so the result is one of the status codes
            // listed above.
            return biometricManager.canAuthenticate()
        }
    }
}
