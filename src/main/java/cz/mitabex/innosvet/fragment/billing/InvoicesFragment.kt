/*
 * Shows the bills of the current contract and lets the user open a bill's detail or its PDF.
 * `updateContent` clears the shared `adapter` and then either requests bills through
 * `BillingViewModel` or shows the empty message straight away. Each emission of the returned
 * LiveData toggles progress, refills the adapter or reports the error. Row clicks go through
 * `onItemClick`. A tap on the PDF icon goes to `downloadInvoice`, which needs storage permission
 * first. Any other tap opens `InvoiceDetailFragment` with the contract and the bill.
 */
package cz.mitabex.innosvet.fragment.billing

import app.adapters.BillsAdapter
import app.adapters.ItemListAdapter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillsResponse.BillsData
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_contract_with_recyclerview.*
import app.viewmodel.BillingViewModel
import java.util.ArrayList

class InvoicesFragment : BaseContractViewModelFragment<BillingViewModel>(), ItemListAdapter.Listener<BillsData> {

    /**
     * Built once with an empty list and this fragment as click listener, then attached in
     * `onViewCreated`. Every later load refills this same instance.
     */
    val adapter = BillsAdapter(ArrayList(), this)

    override fun getLayoutResId() = R.layout.fragment_contract_with_recyclerview

    override fun getTitleResId() = R.string.page_billing_title

    override fun createViewModel() = BillingViewModel()

    override fun isContainerClickable() = true

    override fun onAddClick(view: View) {

    }

    override fun updateContent() {
        // Clearing first keeps an earlier contract's bills off screen while the new request loads
        // or when no request is made.
        adapter.clear()
        txtEmpty.text = ""
        // A request is made only for a non-empty contract id whose status is none of "Q", "R" or
        // "V". Every other contract goes straight to the empty message.
        if (!TextUtils.isEmpty(contract.CONTRACT_ID) && contract.STATUS != "Q" && contract.STATUS != "R" && contract.STATUS != "V") {
            viewModel.getBills(contract.CONTRACT_ID!!).observe(viewLifecycleOwner, Observer { resource ->
                if (resource.isLoading) {
                    showProgress()
                } else if (resource.isSuccess) {
                    hideProgress()
                    // Success with null data or null results throws on `!!`.
                    adapter.replaceItems(resource.data!!.getResults()!!)
                    recyclerView.scheduleLayoutAnimation()
                    // An empty result sets the message text only. Visibility is set just in the
                    // error branch.
                    if (resource.data!!.getResults()!!.size == 0) {
                        txtEmpty.text = getString(R.string.page_statements_title_empty)
                    }
                } else if (resource.isError) {
                    hideProgress()
                    txtEmpty.text = getString(R.string.page_statements_title_empty)
                    txtEmpty.visibility = View.VISIBLE
                    reportError(resource.exception)
                }
            })
        } else {
            hideProgress()
            txtEmpty.text = getString(R.string.page_statements_title_empty)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.adapter = adapter
        // Selects the same navigation item as `OtherDocumentsFragment`.
        mainActivity?.selectNavigationItem(3)
    }

    override fun initViews() {
    }

    override fun initViewModelState() {
    }

    override fun onItemClick(data: BillsData, view: View) {
        when {
            // Only the PDF icon downloads. Any other clicked view, such as the row itself, opens
            // the detail.
            view.id == R.id.imgPdf -> {
                downloadInvoice(data)
                analytics.trackEvent("Button.InvoicesListShowDocument")
            }
            else -> {
                val args = bundleOf(ParamKey.CONTRACT.name to contract,ParamKey.DATA.name to data)
                // Gives the clicked view the shared name from `BaseFragment` before it is handed
                // to `openFragment` for the container transition.
                view.transitionName = BaseFragment.containerTransitionName
                openFragment(InvoiceDetailFragment(),args,view)
            }
        }
    }

    private fun downloadInvoice(data: BillsData) {
        // Without permission the method only requests it, and nothing in this class retries the
        // download afterwards.
        if (fileManager.hasStoragePermission()) {
            showProgress()
            // Progress is shown before the call because the observer handles only success and
            // error. Bills are fetched as type "FA", keyed by `OPBEL`.
            viewModel.getPaymentPdf("FA", data.OPBEL!!).observe(viewLifecycleOwner, Observer { resource ->
                if (resource.isSuccess) {
                    hideProgress()
                    val result = resource.data!!.getData()!!
                    fileManager.openPdfFromBase64(result.FILENAME, result.CONTENT!!)
                } else if (resource.isError) {
                    hideProgress()
                    reportError(resource.exception)
                }
            })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
