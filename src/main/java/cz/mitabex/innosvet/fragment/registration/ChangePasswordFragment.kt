/*
 * Password change form. Once both fields are checked as non-empty, changePassword's LiveData
 * drives the screen, showing progress while it loads. On success, the new password is stored in
 * the navigation host, the lock method is reset to NONE, a toast confirms the change and the
 * screen goes back. An error goes to reportError.
 */
package cz.mitabex.innosvet.fragment.registration

import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import app.login.LoginCredentials
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.R.id as ViewIds

/**
 * Changes the signed-in user's password (Settings). A wrong current password is reported by
 * MainActivity.
 */
class ChangePasswordFragment : BaseViewModelFragment<ContractViewModel>() {

    override fun getLayoutResId() = R.layout.fragment_change_password

    override fun getTitleResId() = R.string.page_changePassword_title

    override fun createViewModel() = ContractViewModel()

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.btnContinue).setClickAction {
            val oldPassword = requireView().findViewById<EditText>(ViewIds.etOldPassword).text.toString()
            val newPassword = requireView().findViewById<EditText>(ViewIds.etNewPassword).text.toString()
            // Only emptiness is checked on this screen.
            if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                showMessage(getString(R.string.validation_error_password))
                return@setClickAction
            }
            // Every click attaches a new observer, tied to the view's lifecycle.
            viewModel.changePassword(oldPassword, newPassword).observe(viewLifecycleOwner, Observer {
                when {
                    // Progress stays shown until a success or error state hides it.
                    it.isLoading -> showProgress()
                    it.isSuccess -> {
                        hideProgress()
                        // The lock-method change reads the login password from loginPassword. A PIN,
                        // pattern or fingerprint still holds the old password, so the lock method
                        // is chosen again after the next login with the new one.
                        navigationHost?.loginPassword = newPassword
                        authManager.method = LoginCredentials.LockMethod.NONE
                        showToast(R.string.page_changePassword_success)
                        // Does nothing once the fragment has no activity.
                        activity?.onBackPressed()
                    }
                    // A state that is neither loading, success nor error is ignored.
                    it.isError -> {
                        hideProgress()
                        reportError(it.exception)
                    }
                }
            })
        }
    }
}
