/*
 * Lists payments for the identity selected in `appViewModel`, newest issue date first, and opens a
 * payment's detail on tap. `initViewModelState` sends the request only when an identity value
 * exists. It shows progress while loading and on success builds a fresh adapter from the sorted
 * results. Errors hide progress and are reported.
 */
package cz.mitabex.innosvet.fragment.billing

import app.adapters.ItemListAdapter
import app.adapters.OtherPaymentAdapter
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.OtherPaymentsResponse.OtherPayment
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_recyclerview.*
import app.viewmodel.BillingViewModel

class OtherPaymentsFragment : BaseViewModelFragment<BillingViewModel>(), ItemListAdapter.Listener<OtherPayment> {

    override fun getLayoutResId() = R.layout.fragment_recyclerview

    override fun getTitleResId() = R.string.page_other_payments_title

    override fun createViewModel() = BillingViewModel()

    override fun onAddClick(view: View) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun initViews() {
    }

    override fun initViewModelState() {
        // If the view model, identity or value is null, the elvis `return` skips the request
        // entirely and the list stays empty.
        viewModel.getOtherPayments(appViewModel?.selectedIdentity?.value ?: return).observe(viewLifecycleOwner, Observer { resource ->
            if (resource.isLoading) {
                showProgress()
            } else if (resource.isSuccess) {
                hideProgress()
                // newest issue date first
                recyclerView.adapter = OtherPaymentAdapter(resource.data!!.getResults()!!.sortedWith(Comparator { p1, p2
                    ->  compareValues(p2.ISSUE_DATE, p1.ISSUE_DATE) }), this)
                // Sorting keeps the count, so checking the unsorted list gives the same answer.
                if (resource.data!!.getResults()!!.size == 0) {
                    txtEmpty.text = getString(R.string.page_other_payments_no_data)
                }
            } else if (resource.isError) {
                hideProgress()
                reportError(resource.exception)
            }
        })
    }

    override fun onItemClick(payment: OtherPayment, view: View) {
        val args = bundleOf(ParamKey.DATA.name to payment)
        // The detail receives only the payment, without the contract. No transition name is set on
        // the clicked view first.
        openFragment(OtherPaymentDetailFragment(), args, view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
