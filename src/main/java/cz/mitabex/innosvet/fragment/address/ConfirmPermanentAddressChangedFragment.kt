/*
 * Confirmation screen after a permanent address change: it only turns on the action bar's up
 * arrow. Confirm and back both lead to the ChangePermanentAddressFragment entry rather than simply
 * the previous screen.
 */
package cz.mitabex.innosvet.fragment.address

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.IOnBackPressed
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.R.id as ViewIds

class ConfirmPermanentAddressChangedFragment : BaseFragment(), IOnBackPressed {

    override fun setListeners() {
        // Reuses the activity's back handling rather than navigating directly.
        requireView().findViewById<Button>(ViewIds.btnConfirm).setClickAction {
            activity?.onBackPressed()
        }
    }

    /**
     * Always returns true after asking the navigator to go back to the entry named by
     * ChangePermanentAddressFragment's simple class name.
     */
    override fun handleBackPress(): Boolean {
        mainActivity?.navigator?.navigateBackTo(
            ChangePermanentAddressFragment::class.java.simpleName
        )
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun getLayoutResId() = R.layout.fragment_permanent_address_changed

    override fun getTitleResId() = R.string.page_perrAddress_changeAddressTitle
}
