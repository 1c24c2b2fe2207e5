/*
 * Lists the payment agreements of the selected identity in a RecyclerView and handles taps on its
 * rows. When the view model's agreement request succeeds, an AgreementsAdapter is built with this
 * fragment as its listener. A tap on the icon downloads the agreement's document as a PDF; any
 * other tap opens PaymentAgreementDetailFragment with the agreement in its arguments. Views are
 * found through viewCache, which is cleared when the view is destroyed.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AgreementsAdapter
import app.adapters.ItemListAdapter
import cz.mitabex.innosvet.R.id as ViewIds
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

class PaymentAgreementsFragment : BaseViewModelFragment<BillingViewModel>(),
    ItemListAdapter.Listener<AgreementsResponse.Agreement> {

    /**
     * Id-to-view cache for the current view, emptied in onDestroyView.
     */
    private var viewCache: HashMap<Int, View?>? = null


    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_recyclerview
    }

    override fun getTitleResId(): Int {
        return R.string.page_agreements_title
    }


    override fun onAddClick(view: View) {
    }

    override fun initViews() {

    }

    override fun initViewModelState() {
        // Throws if no identity is selected. The observer is bound to the view lifecycle, so
        // updates stop once the view is destroyed.
        viewModel.getAgreements(navigationHost?.selectedIdentity?.value!!)
            .observe(viewLifecycleOwner, Observer {
                when {
                    it.isLoading -> showProgress()
                    it.isSuccess -> {
                        hideProgress()
                        (findCachedView(ViewIds.recyclerView) as RecyclerView).adapter =
                            AgreementsAdapter(it.data!!.getResults()!!, this)
                        // An empty result still gets an adapter; only the empty-state text is set
                        // here, and its visibility is not changed. A null result list throws.
                        if (it.data!!.getResults()!!.size == 0) {
                            (findCachedView(ViewIds.emptyText) as TextView).text =
                                getString(R.string.page_agreements_no_agreements)
                        }
                    }
                    else -> {
                        hideProgress()
                        reportError(it.exception)
                    }
                }
            })
    }

    override fun onItemClick(data: AgreementsResponse.Agreement, view: View) {
        // The icon tap is told apart from other taps by the id of the view passed in by the
        // adapter.
        if (view.id == R.id.imgIcon) {
            // Without storage permission this only requests it, and nothing is downloaded for this
            // tap.
            if (fileManager.hasStoragePermission()) {
                showProgress()
                analytics.logEvent("Button.AgreementListDownloadDocument")
                // ARCHIVE_DOC_TYPE and ARCHIVE_DOC_KEY must both be non-null. Each tap attaches a
                // new observer.
                viewModel.getPaymentPdf(data.ARCHIVE_DOC_TYPE!!, data.ARCHIVE_DOC_KEY!!)
                    .observe(viewLifecycleOwner, Observer {
                        // Progress was shown before the request, so there is no loading case here;
                        // a state that is neither success nor error leaves progress shown.
                        when {
                            it.isSuccess -> {
                                hideProgress()
                                // Its FILENAME and CONTENT are handed to the file manager unchanged.
                                val result = it.data!!.getData()!!
                                fileManager.openPdfFromBase64(
                                    result.FILENAME,
                                    result.CONTENT!!

                                )
                            }
                            it.isError -> {
                                hideProgress()
                                reportError(it.exception)
                            }
                        }
                    })
            } else {
                fileManager.requestStoragePermission(this)
            }
        } else {
            // DATA is the key the detail fragment reads when no documentKey is pending.
            openFragment(
                PaymentAgreementDetailFragment(),
                bundleOf(ParamKey.DATA.name to data),
                view
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainActivity?.selectNavigationItem(3)
    }

    /**
     * Same lookup as in the detail fragment: it returns null when there is no view, and ids that
     * were not found are searched for again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }
}
