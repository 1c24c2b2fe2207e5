/*
 * Final screen after an account is deleted: it shows the account's email and ends the session
 * through one shared routine. That routine runs when the user taps confirm, presses back, or the
 * fragment is paused, so leaving by any of these routes logs out.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.helpers.setClickAction
import app.login.LoginCredentials
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.IOnBackPressed
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.R.id as ViewIds

class DeletedAccountFragment : BaseFragment(), IOnBackPressed {

    override fun setListeners() {
        requireView().findViewById<Button>(ViewIds.btnConfirm).setClickAction {
            clearSessionAndExit()
        }
    }

    override fun handleBackPress(): Boolean {
        clearSessionAndExit()
        return true
    }

    /**
     * Backgrounding the app or opening another screen also pauses the fragment, so logout happens
     * even if no button is tapped.
     */
    override fun onPause() {
        super.onPause()
        clearSessionAndExit()
    }

    /**
     * Can run more than once, because the button, back press and onPause all call it; the lock
     * method is reset to NONE before logOut.
     */
    private fun clearSessionAndExit() {
        LoginCredentials(dataStore).method =
            LoginCredentials.LockMethod.NONE
        mainActivity?.logOut()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.disableHomeUp()

        requireView().findViewById<TextView>(ViewIds.txtEmailValue)
            .text = authManager.getEmail()
    }

    override fun getTitleResId() = R.string.page_deletingAccount
    override fun getLayoutResId() = R.layout.fragment_deleted_account
}
