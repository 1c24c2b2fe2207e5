/*
 * New-password form. A non-empty password is passed to the view model's setPassword, whose
 * LiveData shows progress while loading. It opens PasswordLoginFragment on success and hands an
 * error to reportError.
 */
package cz.mitabex.innosvet.fragment.registration

import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.fragment.login.PasswordLoginFragment
import cz.mitabex.innosvet.R.id as ViewIds

/**
 * Answers the sign-in service's NEW_PASSWORD_REQUIRED challenge with a new password. The user then
 * logs in with it on PasswordLoginFragment.
 */
class SetPasswordFragment : BaseViewModelFragment<ContractViewModel>() {

    override fun getLayoutResId() = R.layout.fragment_set_password

    override fun getTitleResId() = R.string.page_setPassword_title

    override fun createViewModel() = ContractViewModel()

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.btnContinue).setClickAction {
            val password = requireView().findViewById<EditText>(ViewIds.etAddPassword).text.toString()
            // Only emptiness is checked here.
            if (password.isEmpty()) {
                showMessage(getString(R.string.validation_error_password))
                return@setClickAction
            }
            // Each click starts a new request with a new observer, tied to the view's lifecycle.
            viewModel.setPassword(password).observe(viewLifecycleOwner, Observer {
                when {
                    // Progress stays shown until success or error hides it.
                    it.isLoading -> showProgress()
                    it.isSuccess -> {
                        hideProgress()
                        // Kept off the back stack, so Back does not return to this form.
                        openFragment(PasswordLoginFragment(), addToBackStack = false)
                    }
                    it.isError -> {
                        hideProgress()
                        reportError(it.exception)
                    }
                }
            })
        }
    }
}
