/*
 * Turns a SignInViewModel's sign-in results into analytics events, stored login state and
 * navigation for the login screens that extend it. initViewModelState routes loading, error and
 * success states to showProgress, handleSignInError and handleSignInResult. A completed sign-in
 * runs ensureSameUser, marks onboarding, then calls observeSegment. Its Cognito attributes choose
 * between the B2B error and navigateAfterLogin, which picks LoginMethodFragment or the dashboard
 * from the stored lock method.
 */
package cz.mitabex.innosvet.fragment.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.login.LoginCredentials.LockMethod
import com.amazonaws.mobile.client.results.SignInResult
import com.amazonaws.mobile.client.results.SignInState
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import cz.mitabex.innosvet.LoadActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.fragment.registration.RegistrationStep2Fragment
import cz.mitabex.innosvet.fragment.registration.SetPasswordFragment
import cz.mitabex.innosvet.util.ParamKey
import dialog.ErrorDialog
import kotlinx.android.synthetic.main.fragment_login.*
import app.datastore.SharedPrefsDataStore.Key
import app.viewmodel.SignInViewModel

abstract class BaseLoginFragment: BaseViewModelFragment<SignInViewModel>() {

    /**
     * Set only from the CHANGE argument in onViewCreated and exposed read-only through
     * isChangeMode; it stays false when the argument is absent.
     */
    private var changeMode: Boolean = false

    var retryCount = 5

    val isChangeMode get() = changeMode

    /**
     * The observer fires with the current attributes and again on each later change, so navigation
     * can run more than once per sign-in.
     */
    private fun observeSegment() {
        navigationHost?.cognitoAttributes?.observe(
            viewLifecycleOwner,
            object : Observer<Map<String, String>?> {
                override fun onChanged(t: Map<String, String>?) {
                    // A null map or a missing custom:segment entry counts as no match, so only the
                    // exact B2B_Customers value shows the B2B error.
                    if (t?.get("custom:segment") == "B2B_Customers") {
                        mainActivity?.showB2bError()
                    } else {
                        navigateAfterLogin()
                    }
                }
            })
    }

    private fun trackOnboardingDisplayed() {
        dataStore.setValue(
            Key.ON_BOARDING_DISPLAYED,
            "2.2.9"
        )
    }

    /**
     * Returns early once the fragment is detached, since the steps below act on its host. Only
     * DONE reports success true; SMS_MFA and NEW_PASSWORD_REQUIRED report false but still open a
     * follow-up screen.
     */
    private fun handleSignInResult(result: SignInResult) {
        if (!isAdded) {
            return
        }
        hideProgress()
        when (result.signInState) {
            SignInState.DONE -> {
                println("Sign-in success.")
                analytics.trackEvent("login", bundleOf(
                        "success" to "true"
                    ))
                mainActivity?.viewModel?.loginPassword = viewModel.password
                // Must come before observeSegment, because navigateAfterLogin reads
                // authManager.method, which ensureSameUser resets to NONE for a different user.
                ensureSameUser()
                trackOnboardingDisplayed()
                observeSegment()

            }
            SignInState.SMS_MFA -> {
                analytics.trackEvent("login", bundleOf(
                        "success" to "false"
                    ))
                val fragment = RegistrationStep2Fragment()
                navigate(fragment, bundleOf(ParamKey.EMAIL.name to viewModel.userName!!))
            }
            SignInState.NEW_PASSWORD_REQUIRED -> {
                analytics.trackEvent("login", bundleOf(
                        "success" to "false"
                    ))
                ensureSameUser()
                openFragmentSharedElement(SetPasswordFragment(), setPassword)
            }
            else -> {
                analytics.trackEvent("login", bundleOf(
                        "success" to "false"
                    ))
            }
        }
    }

    /**
     * Example: the stored email belongs to user A and user B signs in. The email becomes B's and
     * the method becomes NONE, which sends navigateAfterLogin to LoginMethodFragment. The same
     * user keeps the current method. userName!! throws if no user name is set.
     */
    private fun ensureSameUser() {
        val prev = authManager.email
        authManager.email = viewModel.userName!!
        if (prev != viewModel.userName!!) {
            println("Different user!! set login method to password")
            authManager.method = LockMethod.NONE
        }
    }

    private fun handleSignInError(ex: Exception?) {
        hideProgress()
        analytics.trackEvent("login", bundleOf(
                "success" to "false"
            ))
        when (ex) {
            is NotAuthorizedException -> {
                ErrorDialog(context!!).show()
            }
            is UserNotFoundException -> {
                showToast(getString(R.string.page_login_password_invalid))
            }
            is PasswordResetRequiredException -> {
                navigateTo(PasswordHelpWebViewFragment())
            }
            is UserNotConfirmedException -> {
                navigate(
                    RegistrationStep2Fragment(),
                    bundleOf(ParamKey.EMAIL.name to viewModel.userName!!)
                )
            }
            else -> {
                // Any other error, including a null one, is reported by its cause when it has one,
                // otherwise by the exception itself.
                reportError(ex?.cause ?: ex)
            }
        }
    }

    private fun navigateAfterLogin() {
        if (authManager.method == LockMethod.NONE) {
            authManager.email = viewModel.userName!!
            navigate(
                LoginMethodFragment(),
                bundleOf(ParamKey.PASSWORD.name to viewModel.password),
                false
            )
        } else {
            navigate(DashboardFragment(), false)
        }
    }

    /**
     * Once loading ends, isError is checked before isSuccess, so a state flagged as both is
     * handled only as an error.
     */
    override fun initViewModelState() {
        viewModel.signInResult.observe(viewLifecycleOwner, Observer {
            if (it.isLoading) {
                showProgress()
            } else if (it.isError) {
                handleSignInError(it.exception)
            } else if (it.isSuccess) {
                handleSignInResult(it.data!!)
            }
        })
        // A null outage reason leaves the previous text in place, while the banner's visibility
        // still follows isSoftOutage.
        navigationHost?.softOutage?.observe(
            viewLifecycleOwner,
            Observer { isSoftOutage ->
                navigationHost?.outageReason?.let {
                    txtSoftOutageReason.text = it
                }
                softOutage.visibility = if (isSoftOutage) View.VISIBLE else View.GONE
            })
    }

    override fun createViewModel(): SignInViewModel {
        return SignInViewModel(requireContext())
    }

    /**
     * The lock method is set to PASSWORD before LoadActivity starts; if the fragment has no
     * activity, nothing is finished.
     */
    fun returnToLoadScreen() {
        authManager.method = LockMethod.PASSWORD
        startActivity(Intent(context,LoadActivity::class.java))
        activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.hide()
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        arguments?.let {
            if (it.containsKey(ParamKey.CHANGE.name)) {
                changeMode = it.getBoolean(ParamKey.CHANGE.name)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
