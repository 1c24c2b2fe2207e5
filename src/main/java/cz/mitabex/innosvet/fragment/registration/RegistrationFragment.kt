/*
 * Sign-up form. The click handler cleans and validates the e-mail and password. signUp then sends
 * them, with the first and last name, to AWSMobileClient and waits for its callback. The callback
 * either moves on to RegistrationStep2Fragment with the e-mail or reports the error. Progress is
 * shown from the request until either callback runs.
 */
package cz.mitabex.innosvet.fragment.registration

import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import app.helpers.Validators
import app.helpers.setClickAction
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignUpResult
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.R.id as ViewIds

/**
 * Registers a new user with the sign-in service, which sends a confirmation code to the e-mail.
 * The code is entered on RegistrationStep2Fragment.
 */
class RegistrationFragment : BaseFragment() {

    override fun getLayoutResId() = R.layout.fragment_registration

    override fun getTitleResId() = R.string.page_registration_title

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.btnRegistration).setClickAction {
            // The e-mail is cleaned and checked the same way as on the login screen.
            val email = requireView().findViewById<EditText>(ViewIds.etAddEmail).text.toString().trim().replace(" ", "")
            val password = requireView().findViewById<EditText>(ViewIds.etAddPassword).text.toString()
            when {
                // Only the first failing check is shown. The ".@" check rejects a dot just before
                // the at sign, as in "x.@y".
                Validators.isValidEmail(email).not() -> showMessage(getString(R.string.validation_error_email))
                email.contains(".@") -> showMessage(getString(R.string.validation_error_email_last_character))
                // The password is only checked for being non-empty.
                password.isEmpty() -> showMessage(getString(R.string.validation_error_password))
                else -> signUp(email, password)
            }
        }
    }

    private fun signUp(email: String, password: String) {
        showProgress()
        // Names are sent as typed and may be empty.
        val attributes = mapOf(
            "email" to email,
            "given_name" to requireView().findViewById<EditText>(ViewIds.etFirstName).text.toString(),
            "family_name" to requireView().findViewById<EditText>(ViewIds.etLastName).text.toString()
        )
        // The e-mail serves as the user name; the null argument is the validation data, so none is
        // sent.
        AWSMobileClient.getInstance().signUp(email, password, attributes, null, object : Callback<SignUpResult> {
            // The service may answer on another thread, so the screen is changed on the UI thread.
            override fun onResult(result: SignUpResult) {
                activity?.runOnUiThread {
                    hideProgress()
                    // Only the e-mail goes on; the password is not kept for the next screen.
                    openFragment(RegistrationStep2Fragment(), bundleOf(ParamKey.EMAIL.name to email))
                }
            }

            // An existing e-mail or a password the service refuses is reported by MainActivity.
            override fun onError(e: Exception) {
                activity?.runOnUiThread {
                    hideProgress()
                    reportError(e)
                }
            }
        })
    }
}
