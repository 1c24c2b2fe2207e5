/*
 * Lists the received payments for the identity currently selected in the navigation host.
 * initViewModelState asks the view model for that identity's payments and observes the result with
 * the view's lifecycle. Each state toggles progress: success fills the RecyclerView with a new
 * adapter and shows an empty-list text when there are no results, and an error is passed to
 * reportError. onViewCreated turns on the up arrow and highlights a bottom navigation item.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import app.viewmodel.BillingViewModel

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment

import cz.mitabex.innosvet.R.id as ViewIds

import app.adapters.ReceivedPaymentAdapter

class ReceivedPaymentsFragment : BaseViewModelFragment<BillingViewModel>() {

    override fun initViews() {
    }

    override fun createViewModel(): BillingViewModel = BillingViewModel()

    override fun initViewModelState() {
        // When there is no host or no selected identity, nothing is requested and the list stays
        // empty.
        navigationHost?.selectedIdentity?.value?.let { identity ->
            viewModel.getReceivedPayments(identity).observe(viewLifecycleOwner,
                    Observer { resource ->
                        when {
                            resource.isLoading ->
                                showProgress()
                            resource.isSuccess -> {
                                hideProgress()
                                // A new adapter is built on each success. Success without data or
                                // results throws because of the non-null assertions.
                                requireView().findViewById<RecyclerView>(ViewIds.RV_RECEIVEDPAYMENT).adapter =
                                        ReceivedPaymentAdapter(resource.data!!.getResults()!!)
                                // The adapter is still set for an empty list, and only the title
                                // text changes, to the empty-list string. That text is not reset
                                // if a later result has entries.
                                if (resource.data!!.getResults()!!.size == 0) {
                                    requireView().findViewById<TextView>(
                                            ViewIds.PAGE_RECEIVEDPAYMENT_TITLE_EMPTY).text = getString(
                                            R.string.page_receivedPayments_title_empty)
                                }
                            }
                            // The error comes after hideProgress() so the prior state is undone before
                            // it is reported.
                            resource.isError -> { // error
                                hideProgress()
                                reportError(resource.exception)
                            }
                        }
                    })
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_recyclerview
    }

    override fun getTitleResId(): Int {
        return R.string.page_received_payments_title
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This highlights the navigation item at index 3 so the menu matches this screen.
        mainActivity?.selectNavigationItem(3)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
