/*
 * Lists the extra documents of the identity selected in the shared `appViewModel` and opens one as
 * a PDF when tapped. `initViewModelState` sends the request and builds the adapter from each
 * successful result. `onItemClick` checks storage permission, then fetches the document by its own
 * type and key through the same `getPaymentPdf` call the invoice screen uses, and opens the
 * decoded PDF.
 */
package cz.mitabex.innosvet.fragment.billing

import app.adapters.ItemListAdapter
import app.adapters.OtherDocumentAdapter
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.OtherDocumentsResponse.OtherDocument
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import kotlinx.android.synthetic.main.fragment_recyclerview.*
import app.viewmodel.BillingViewModel

class OtherDocumentsFragment : BaseViewModelFragment<BillingViewModel>(), ItemListAdapter.Listener<OtherDocument> {

    override fun getLayoutResId() = R.layout.fragment_recyclerview

    override fun getTitleResId() = R.string.page_other_documents_title

    override fun createViewModel() = BillingViewModel()

    override fun onAddClick(view: View) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns on the action bar's up arrow for this sub-screen.
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainActivity?.selectNavigationItem(3)
    }

    override fun initViews() {
    }

    override fun initViewModelState() {
        // Unlike `OtherPaymentsFragment`, a missing view model, identity or identity value throws
        // here instead of skipping the request. The loading state isn't observed, so progress is
        // only hidden.
        viewModel.getOtherDocuments(appViewModel?.selectedIdentity!!.value!!).observe(viewLifecycleOwner, Observer { resource ->
            if (resource.isSuccess) {
                hideProgress()
                // A new adapter is created for every successful emission instead of refilling one.
                recyclerView.adapter = OtherDocumentAdapter(resource.data!!.getResults()!!, this)
                if (resource.data!!.getResults()!!.size == 0) {
                    // With zero results the empty text is set on top of an empty list.
                    txtEmpty.text = getString(R.string.page_other_documents_empty)
                }
            } else if (resource.isError) {
                hideProgress()
                reportError(resource.exception)
            }
        })
    }

    override fun onItemClick(document: OtherDocument, view: View) {
        // Without permission it only asks for it, so the user must tap again.
        if (fileManager.hasStoragePermission()) {
            showProgress()
            analytics.trackEvent("Button.OtherDocumentsDownloadDocument")
            // Both `DOC_TYPE` and `DOC_KEY` must be non-null or the call throws before any request
            // is made.
            viewModel.getPaymentPdf(document.DOC_TYPE!!, document.DOC_KEY!!).observe(viewLifecycleOwner, Observer { resource ->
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
