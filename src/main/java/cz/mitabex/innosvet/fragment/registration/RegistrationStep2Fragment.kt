/*
 * Code confirmation screen. initViews shows the e-mail from the arguments and, on each click,
 * sends the typed code with it to AWSMobileClient.confirmSignUp. The callback, moved to the UI
 * thread, either confirms with a toast and opens PasswordLoginFragment or reports the error.
 */
package cz.mitabex.innosvet.fragment.registration

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.helpers.setClickAction
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignUpResult
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.login.PasswordLoginFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.R.id as ViewIds

/**
 * Confirms the registration of the user passed under EMAIL with the code the sign-in service sent.
 * The user then logs in with the password on PasswordLoginFragment.
 */
class RegistrationStep2Fragment : BaseFragment() {

    override fun getLayoutResId() = R.layout.fragment_registration_step2

    override fun getTitleResId() = R.string.page_registration_title

    override fun initViews() {
        // EMAIL is required; without it, the !! throws when the views are set up.
        val email = requireArguments().getString(ParamKey.EMAIL.name)!!
        requireView().findViewById<TextView>(ViewIds.txtEmail).text = email
        requireView().findViewById<Button>(ViewIds.btnContinue).setClickAction {
            showProgress()
            // The code is sent as typed, even when empty.
            val code = requireView().findViewById<EditText>(ViewIds.etCode).text.toString()
            AWSMobileClient.getInstance().confirmSignUp(email, code, object : Callback<SignUpResult> {
                override fun onResult(result: SignUpResult) {
                    // The callback may come on another thread, so the screen is changed on the UI
                    // thread. Nothing runs once the activity is gone.
                    activity?.runOnUiThread {
                        hideProgress()
                        showToast(R.string.page_registration_confirmed)
                        // Kept off the back stack, so Back does not return to the code entry.
                        openFragment(PasswordLoginFragment(), addToBackStack = false)
                    }
                }

                // A wrong code is reported by MainActivity.
                override fun onError(e: Exception) {
                    activity?.runOnUiThread {
                        hideProgress()
                        reportError(e)
                    }
                }
            })
        }
    }
}
