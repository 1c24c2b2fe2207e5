/*
 * Shows the deposit-changed screen, with one button that returns to the deposits list and one that
 * downloads the contract's bill PDF through the billing view model and opens it with the file
 * manager. A download first checks storage permission. If permission is missing it is requested,
 * and onPermissionsGranted starts the download again, so the request and the retry form one loop.
 * The back key leads to the same deposits screen as the button.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.helpers.AppRater
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey

class DepositChangedFragment : BaseContractViewModelFragment<BillingViewModel>() {

    override val layoutResId = R.layout.fragment_deposit_changed
    override val titleResId = R.string.page_deposit_change_title

    override fun createViewModel(): BillingViewModel = BillingViewModel()

    override fun initViewModelState() {
    }

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.depositsButton).setClickAction {
            // The same navigateTo call as in handleBackPress, so the button and the back key
            // behave alike.
            navigateTo(DepositsFragment(), false)
        }

        requireView().findViewById<Button>(ViewIds.downloadButton).setClickAction {
            downloadDocument()
        }
    }

    override fun updateContent() {
    }

    private fun downloadDocument() {
        if (fileManager.hasStoragePermission()) {
            showProgress()
            // Observing with viewLifecycleOwner ties updates to this view's lifetime. Progress is
            // hidden only on success or error, so other states leave it showing.
            viewModel.getBillPdf(contract.contractId).observe(viewLifecycleOwner, { resource ->
                if (resource.isSuccess) {
                    hideProgress()
                    val result =
                        resource.data!!.getData()!!
                    // The file name and base64 content come straight from the response data.
                    // CONTENT must be non-null here.
                    fileManager.openPdfFromBase64(result.FILENAME, result.CONTENT!!)
                } else {
                    if (resource.isError) {
                        hideProgress()
                        reportError(resource.exception)
                    }
                }
            })
        } else {
            // Storage permission is missing; ask for it first
            fileManager.requestStoragePermission(this)
        }
    }

    override fun handleBackPress(): Boolean {
        navigateTo(DepositsFragment(), false)
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val value = arguments?.getInt(ParamKey.VALUE.name)
        val zbbpsViewList = (arguments?.getSerializable(ParamKey.DATA.name) as ZBBPSViewList)
        val billingView = (arguments?.getSerializable(ParamKey.BILLING.name) as BillingView)

        // clearCaches runs only when navigationHost is non-null.
        navigationHost?.clearCaches()
        AppRater.trackLaunch(activity, "DepositChanged")
    }

    override fun onPermissionsGranted() {
        // Resumes the download that requestStoragePermission interrupted.
        downloadDocument()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isContainerClickable(): Boolean {
        return false
    }
}
