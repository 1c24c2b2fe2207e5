/*
 * Shows a tip screen ahead of the Elko section and lets the user confirm or go back. Confirming
 * resets the navigation host, then waits for account loading and for the selected identity through
 * LiveData observers tied to the view lifecycle. For a standard identity it loads the contracts,
 * keeps the visible ones and opens ElkoFragment aimed at the dashboard. Cancel and the system back
 * press both lead to DashboardFragment.
 */
package cz.mitabex.innosvet.fragment.elko

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.IOnBackPressed
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_elko_tip.*

class ElkoTipFragment : BaseFragment(), IOnBackPressed {

	override val layoutResId = R.layout.fragment_elko_tip

	override fun getTitleResId() = R.string.page_Elko

	override fun initViews() {
		elkoTip_confirmButton.setClickAction {
			mainActivity?.markHomeSelectionPending()
			navigationHost?.reset()
			// The account state only drives the progress indicator and error reporting. Success is
			// handled by the contracts observer below, which hides the progress again.
			navigationHost?.accountLiveData?.observe(viewLifecycleOwner, Observer {
				if (it.isLoading) showProgress()
				if (it.isError) {
					hideProgress()
					reportError(it.exception)
				}
			})
			navigationHost?.selectedIdentity?.observe(viewLifecycleOwner, Observer {
				if (it.isStandard()) {
					navigationHost?.getContracts(it)?.observe(viewLifecycleOwner, Observer {
						if (it.isSuccess) {
							hideProgress()
							// The data is asserted non-null on success, and only contracts whose
							// isVisible() is true are stored.
							navigationHost?.setContracts(it.data!!.filter { it.isVisible() })
							// TARGET is passed DashboardFragment's canonical class name as a
							// string, not the class itself.
							openFragmentTransition(ElkoFragment(), bundleOf(ParamKey.TARGET.name to DashboardFragment::class.java.canonicalName), false, elkoTip_confirmButton)
						}
					})
				}
			})
		}
		elkoTip_cancelButton.setClickAction {
			handleBackPress()
		}
	}

	// This opens DashboardFragment directly instead of popping the stack, and returns true to
	// report the press as handled.
	override fun handleBackPress(): Boolean {
		openFragmentConditional(DashboardFragment(), false, elkoTip_cancelButton)
		return true
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
	}

}
