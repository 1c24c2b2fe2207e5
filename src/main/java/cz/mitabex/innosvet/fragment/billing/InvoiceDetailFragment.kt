/*
 * Displays one bill and its two actions. onViewCreated() takes the bill from the DATA argument, or
 * updateContent() finds it in the contract's bills; either path stores it in invoice and calls
 * binding(). binding() turns the bill's PYMET, STATUS and firstAUGTP() codes into header colour,
 * texts and visibility, then fills the payments list, the bank data and the QR code. The status
 * button opens a matching agreement for status "NS" and otherwise downloads the PDF, asking for
 * storage permission when needed; the pay button creates an order and opens PayUFragment. Each
 * request is a LiveData observed with viewLifecycleOwner and wrapped in showProgress() and
 * hideProgress().
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.helpers.AppRater
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import app.helpers.getLocalIpAddress
import app.helpers.setBackgroundTint
import app.helpers.setClickAction
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.api.Response.BillsResponse.BillsData
import cz.mitabex.innosvet.api.Response.PdfResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.view.QrCodeView
import repository.Resource

/**
 * Shows one bill with its status card, payments received, bank details and QR code. The bill comes
 * either from the DATA argument or from a lookup in the contract's bills, depending on whether
 * the app view model's documentKey is set.
 */
class InvoiceDetailFragment : BaseContractViewModelFragment<BillingViewModel>() {

    /**
     * Holds the bill on screen. It is set only by onViewCreated() from the DATA argument or by the
     * match in updateContent(). binding(), downloadPdf(), openAgreementByDocKey()'s caller and
     * both click handlers read it directly, so they rely on one of those paths having run; before
     * that, Kotlin throws UninitializedPropertyAccessException on access.
     */
    private lateinit var invoice: BillsData

    /**
     * Acts only when the app view model's documentKey is set; otherwise it does nothing and the
     * DATA argument read in onViewCreated() supplies the bill. Each emission of the getBills
     * LiveData goes through the observer below, which is scoped to viewLifecycleOwner and so stops
     * with the view.
     */
    override fun updateContent() {
        // An invoice requested from elsewhere is looked up among the contract's bills
        if (getAppViewModel()?.documentKey != null) {
            // The lookup runs only while documentKey is non-null. onViewCreated() skips the
            // argument path in exactly that case, so just one of the two paths supplies the
            // invoice.
            viewModel.getBills(contract.CONTRACT_ID!!).observe(viewLifecycleOwner,
                    Observer { response ->
                        if (response.isLoading) {
                            // The bill container stays hidden until the request ends; the success
                            // and error branches both make it visible again.
                            requireView().findViewById<LinearLayout>(R.id.container)
                                    .setVisibility(View.GONE)
                            // Every request on this screen pairs showProgress() at its
                            // start with hideProgress() when it finishes. Keep the pair balanced when
                            // adding branches.
                            showProgress()
                        } else if (response.isSuccess) {
                            requireView().findViewById<LinearLayout>(R.id.container)
                                    .setVisibility(View.VISIBLE)
                            hideProgress()
                            // Checked again because this observer keeps firing for new emissions.
                            // Once the value has been cleared below, a later success emission does
                            // nothing.
                            if (getAppViewModel()?.documentKey != null) {
                                // Keeps the first bill whose OPBEL equals the value held under
                                // documentKey. If nothing matches, invoice keeps whatever it
                                // held before.
                                response.data!!.getResults()
                                        ?.firstOrNull { invoiceItem: BillsData ->
                                            invoiceItem.OPBEL == getAppViewModel()?.documentKey
                                        }
                                        ?.let {
                                            invoice = it
                                            // Kept in the arguments for a recreated view.
                                            arguments = bundleOf(ParamKey.DATA.name to it)
                                        }

                                // Cleared whether or not a bill matched and before binding() runs,
                                // so if the view is created again, onViewCreated() takes the
                                // argument path and finds the bill stored just above under DATA.
                                getAppViewModel()?.documentKey = null
                                // The guard matters when no bill matched and none was set before:
                                // binding() reads invoice at once and would throw on the
                                // uninitialised lateinit field.
                                if (::invoice.isInitialized) binding()
                            }
                        } else if (response.isError) {
                            // An error also clears the value, so the lookup is not repeated.
                            // binding() still runs with the invoice as it stands, if one is set.
                            getAppViewModel()?.documentKey = null
                            requireView().findViewById<LinearLayout>(R.id.container)
                                    .setVisibility(View.VISIBLE)
                            hideProgress()
                            reportError(response.exception)
                            if (::invoice.isInitialized) binding()
                        }
                    })
        }
    }

    override val titleResId: Int
        get() = R.string.page_billing_detail_title

    override fun getLayoutResId(): Int {
        return R.layout.fragment_invoice_detail
    }

    override fun initViews() {}
    /**
     * Registers the two button handlers. They read invoice when tapped, not when registered here.
     */
    override fun initViewModelState() {
        setClickAction<Button>(requireView().findViewById(R.id.btnStatusAction)) {
            // The same "NS" test as in binding(), which labels this button with the agreement text
            // for that status and with the bill download text for every other status.
            if ("NS" == invoice.ZBillDetail!!.STATUS) {
                // RPNUM is compared with each agreement's ARCHIVE_DOC_KEY in
                // openAgreementByDocKey(); the !! throws if the bill has no RPNUM.
                openAgreementByDocKey(invoice.ZBillDetail!!.RPNUM!!)
            } else {
                downloadPdf()
            }
        }

        // Each tap builds a new order request from the current bill, the local IP address from
        // getLocalIpAddress() and authManager's e-mail, then observes a new createOrder LiveData.
        setClickAction<Button>(requireView().findViewById(R.id.btnPay)) {
            val request = CreateOrderRequest.forInvoice(invoice, getLocalIpAddress(), authManager.email)

            // Only a String tag is converted: it is overwritten with what createLogParams returns
            // for the request and that string. A tag of any other type is left unchanged.
            if (it.tag is String) {
                it.tag = request.createLogParams(it.tag as String)
            }

            viewModel.createOrder(request).observe(viewLifecycleOwner,
                    Observer { response ->
                        if (response.isLoading) {
                            showProgress()
                        } else if (response.isSuccess) {
                            // Hidden before the status code is checked, so both the payment screen
                            // and the error message appear without progress.
                            hideProgress()

                            // The !! here and on status below assume every success carries
                            // MT_CreateOrder_Response and its status; if either is missing, the
                            // observer throws.
                            val mtCreateOrderResponse = response.data!!.MT_CreateOrder_Response!!

                            // Only the exact code "SUCCESS" opens the payment screen; any other
                            // status code shows the generic pay error.
                            if (mtCreateOrderResponse.status!!.statusCode == "SUCCESS") {
                                // PayUFragment gets the redirect URI under DATA, the order id
                                // under VALUE and the bill's OPBEL under ITEM.
                                openFragment(PayUFragment(), bundleOf(
                                        ParamKey.DATA.name to mtCreateOrderResponse.redirectUri,
                                        ParamKey.VALUE.name to mtCreateOrderResponse.orderId,
                                        ParamKey.ITEM.name to invoice.OPBEL
                                ))
                            } else {
                                showMessage(getString(R.string.error_pay))
                            }
                        } else {
                            // Reached for any emission that is neither loading nor success.
                            hideProgress()
                            reportError(response.exception)
                        }
                    })
        }
    }

    /**
     * Runs once storage permission is granted and retries the download; downloadPdf() checks the
     * permission again before fetching.
     */
    override fun onPermissionsGranted() {
        downloadPdf()
    }

    /**
     * Fetches the bill PDF as base64 and hands it to fileManager to open. Without storage
     * permission it only requests it, passing this fragment, and returns; the download then starts
     * again from onPermissionsGranted().
     */
    private fun downloadPdf() {

        if (fileManager.hasStoragePermission()) {
            // Progress is shown here because the observer below has no loading branch; its success
            // and error branches each hide it again.
            showProgress()
            // The "FA" code and the bill's OPBEL are passed to getPaymentPdf together; OPBEL!!
            // throws if the bill has none.
            viewModel.getPaymentPdf("FA", invoice.OPBEL!!)
                    .observe(viewLifecycleOwner, Observer { request: Resource<PdfResponse?> ->
                        if (request.isSuccess) {
                            hideProgress()
                            // A success must carry data and its inner result with non-null
                            // CONTENT; FILENAME is passed on as it is, null included.
                            val result = request.data!!.getData()!!
                            fileManager.openPdfFromBase64(result.FILENAME, result.CONTENT!!)
                        } else if (request.isError) {
                            hideProgress()
                            reportError(request.exception)
                        }
                    })
        } else
            fileManager.requestStoragePermission(this)
    }

    /**
     * Shared by several status branches. It always shows the status icon and hides the amount
     * text, and hides the status title only when paid is true: updateStatusViews(false) leaves
     * icon and title visible with the amount hidden. Callers that want no icon hide it again after
     * this call.
     */
    private fun updateStatusViews(paid: Boolean) {
        requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.VISIBLE)
        requireView().findViewById<TextView>(R.id.txtStatusValue).setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.txtStatusValueTitle)
                .setVisibility(if (paid) View.GONE else View.VISIBLE)
    }

    /**
     * Fills the whole screen from invoice. Defaults come first (status label, signed amount,
     * visible action button), the PYMET and STATUS branches then override views, and the sections
     * after the branches run for every bill. Within a branch the last call on a view wins: for
     * PYMET "A" with STATUS "NC", the header is set orange and then blueLight.
     */
    private fun binding() {
        requireView().findViewById<TextView>(R.id.billing_detail_status_text).setText(getString(R.string.page_billing_state))
        // orEmpty() hands formatSignedAmount an empty string when OBETW is null.
        val formatSignedAmount = invoice.OBETW.orEmpty().formatSignedAmount()
        requireView().findViewById<TextView>(R.id.txtStatusValue).setText(formatSignedAmount)
        // No branch below hides this button again; some only change its text or tint.
        requireView().findViewById<Button>(R.id.btnStatusAction).setVisibility(View.VISIBLE)

        // "NS" is tested before PYMET, so such a bill takes this branch whatever its payment
        // method.
        if ("NS" == invoice.ZBillDetail!!.STATUS) {
            // updateStatusViews(true) hides the amount and the title, and the next line hides the
            // icon too, so the "NS" header shows none of the three.
            updateStatusViews(true)
            requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.blueLight)
            requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_unpayd_2))
            requireView().findViewById<Button>(R.id.btnStatusAction).setText(R.string.page_other_payments_detail_agreement)
            requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)
        } else {
            requireView().findViewById<Button>(R.id.btnStatusAction).setText(R.string.page_billing_download_billing)
            // PYMET chooses the outer branch and STATUS the inner one. A STATUS with no inner case
            // keeps only what the outer branch set: PYMET "B" with STATUS "PV" gets the orange
            // header, the unpaid title and no icon.
            when (invoice.ZBillDetail!!.PYMET) {
                "A", "B" -> {
                    requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.orange)
                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_unpaid))
                    requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.GONE)

                    when (invoice.ZBillDetail!!.STATUS) {
                        "NC" -> {
                            // The due date FAEDN, formatted by formatDateOrEmpty(), fills the
                            // format argument of page_billing_pay_to_date.
                            requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_pay_to_date, invoice.FAEDN.formatDateOrEmpty()))
                            requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.blueLight)
                        }
                        "NU" -> {
                            requireView().findViewById<Button>(R.id.btnPay).setVisibility(View.GONE)

                            // The paid layout: amount and title hidden, payment data hidden, green
                            // header. The resolution text then depends on firstAUGTP().
                            updateStatusViews(true)
                            requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)
                            requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.colorGreen)

                            // The values "11" and "12" each get their own text; any other value
                            // falls to else.
                            when (invoice.firstAUGTP()) {
                                "11" ->
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_unpayd_partly_4)
                                "12" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_unpayd_partly_5)
                                else -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_unpayd_partly_6)
                            }
                        }
                        "ND" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                        "ND+" -> {
                            // "ND+" hides the icon and takes its title from firstAUGTP(); the
                            // resolution text is page_billing_paynow in all three cases.
                            requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.GONE)

                            when (invoice.firstAUGTP()) {
                                "11" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_1)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                                }
                                "12" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_2)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                                }
                                else -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_3)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                                }
                            }
                        }
                        "NC+" -> {
                            // Same titles as "ND+", but only "11" asks to pay now; "12" and every
                            // other value show the due date.
                            requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.GONE)

                            when (invoice.firstAUGTP()) {
                                "11" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_1)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                                }
                                "12" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_2)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_pay_to_date, invoice.FAEDN.formatDateOrEmpty()))
                                }
                                else -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_3)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_pay_to_date, invoice.FAEDN.formatDateOrEmpty()))
                                }
                            }
                        }
                    }
                }
                "N" -> {
                    // PYMET "N" starts like "A"/"B" with the unpaid title and orange header, but
                    // keeps the status icon unless an inner branch hides it.
                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_unpaid))
                    requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.orange)

                    // Here "NC" and "NC+" fill page_billing_from_account with BANKN_CUST and
                    // BANKL_CUST where "A"/"B" show a due date or pay now.
                    when (invoice.ZBillDetail!!.STATUS) {
                        "NC" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_from_account, invoice.ZBillDetail!!.BANKN_CUST, invoice.ZBillDetail!!.BANKL_CUST))
                        "NU" -> {
                            // Same paid layout and firstAUGTP() texts as the "NU" case under
                            // "A"/"B", except that this branch leaves the pay button alone.
                            updateStatusViews(true)
                            requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)
                            requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.colorGreen)

                            when (invoice.firstAUGTP()) {
                                "11" ->
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_unpayd_partly_4))
                                "12" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_unpayd_partly_5))
                                else -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_unpayd_partly_6))
                            }
                        }
                        "ND" -> {
                            requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_paynow))
                            requireView().findViewById<Button>(R.id.btnPay).setVisibility(View.GONE)
                        }
                        "ND+" -> {
                            requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.GONE)

                            when (invoice.firstAUGTP()) {
                                "11" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_1)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                                }
                                "12" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_2)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                                }
                                else -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_unpayd_partly_3)
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_paynow)
                                }
                            }
                        }
                        "NC+" -> {
                            requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.GONE)
                            when (invoice.firstAUGTP()) {
                                "11" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_unpayd_partly_1))
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_from_account, invoice.ZBillDetail!!.BANKN_CUST, invoice.ZBillDetail!!.BANKL_CUST))
                                }
                                "12" -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_unpayd_partly_2))
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_from_account, invoice.ZBillDetail!!.BANKN_CUST, invoice.ZBillDetail!!.BANKL_CUST))
                                }
                                else -> {
                                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_unpayd_partly_3))
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_from_account, invoice.ZBillDetail!!.BANKN_CUST, invoice.ZBillDetail!!.BANKL_CUST))
                                }
                            }

                        }
                    }
                }
                "S" -> {
                    // PYMET "S" sets the overpay title, a blueLight header and hides the payment
                    // data before the STATUS cases refine it.
                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_overpay))
                    requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.blueLight)
                    requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)

                    when (invoice.ZBillDetail!!.STATUS) {
                        "PC", "PN" -> {
                            // Leaves the icon and title visible and hides the amount.
                            this.updateStatusViews(false)
                            requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_pay_b))
                        }
                        "PC+", "PN+" -> {
                            requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_partly_payed)

                            // All three cases set page_billing_pay_b, so the outcome here does not
                            // depend on firstAUGTP().
                            when (invoice.firstAUGTP()) {
                                "11" ->
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_pay_b)
                                "12" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_pay_b)
                                else -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_pay_b)
                            }
                        }
                        "PV" -> {
                            // The paid layout again, with the green header and an overpay text
                            // chosen by firstAUGTP().
                            this.updateStatusViews(true)
                            requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)
                            requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.colorGreen)

                            when (invoice.firstAUGTP()) {
                                "11" ->
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_overpay_payed2))
                                "12" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_ovepay_payed3))
                                else -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_overpay_payed7))
                            }
                        }
                    }
                }
                "U" -> {
                    requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_overpay))
                    requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.blueLight)
                    requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)

                    // Same shape as the "S" branch, but "PC" and "PN" keep the status views set at
                    // the top of binding() instead of calling updateStatusViews(false), and the
                    // resolution texts use page_billing_pay_to_account.
                    when (invoice.ZBillDetail!!.STATUS) {
                        "PC", "PN" ->
                            requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_pay_to_account)

                        "PC+", "PN+" -> {
                            requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(R.string.page_billing_partly_payed)

                            when (invoice.firstAUGTP()) {
                                "11" ->
                                    requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_pay_to_account)

                                "12" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_pay_to_account)

                                else -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(R.string.page_billing_pay_to_account)
                            }
                        }

                        "PV" -> {
                            updateStatusViews(true)
                            requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)
                            requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.colorGreen)

                            when (invoice.firstAUGTP()) {
                                "11" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_overpay_payed5))
                                "12" -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_overpay_payed4))
                                else -> requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_overpay_payed6))
                            }
                        }
                    }
                }
                else -> {
                    // Any other PYMET, null included, ends here, with the payment data hidden.
                    requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).setVisibility(View.GONE)

                    // The sign of OBETW picks the look. "250.00" gives 250.0 > 0: icon hidden,
                    // colorAccent header and an orangeLight tint on the action button. "0" or
                    // "-40.5" calls updateStatusViews(false). String.toFloat() throws
                    // NumberFormatException for text it cannot parse, and !! throws for null.
                    if (invoice.OBETW!!.toFloat() > 0) {
                        requireView().findViewById<ImageView>(R.id.imgStatusIcon).setVisibility(View.GONE)
                        requireView().findViewById<LinearLayout>(R.id.billing_detail_card_header).setBackgroundResource(R.color.colorAccent)
                        setBackgroundTint(requireView().findViewById<Button>(R.id.btnStatusAction), R.color.orangeLight)
                    } else {
                        this.updateStatusViews(false)
                    }

                    // A null STATUS, or one other than the four below, keeps the title and
                    // resolution texts as they stood before this point.
                    val status = invoice.ZBillDetail!!.STATUS
                    if (status != null) {
                        when (status) {
                            "NF" -> {
                                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_unpaid))
                                requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_next_billing2))
                            }
                            "NFU" -> {
                                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_unpaid))
                                requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_unpayd_payed))
                            }

                            "PF" -> {
                                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_overpay))
                                requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_next_billing))
                            }

                            "PFV" -> {
                                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).setText(getString(R.string.page_billing_overpay))
                                requireView().findViewById<TextView>(R.id.billing_detail_resolution).setText(getString(R.string.page_billing_overpay_payed))
                            }
                        }
                    }
                }
            }
        }

        // Adds one item_billing row per entry of ZBillDetailAusglSet.results, showing ZAHLWEG_TXT,
        // the signed AUGBW and the formatted AUGDT. An empty list hides billingContainer instead;
        // a null set or list throws through !!.
        if (invoice.ZBillDetail!!.ZBillDetailAusglSet!!.results!!.isNotEmpty()) {
            for (ausgl in invoice.ZBillDetail!!.ZBillDetailAusglSet!!.results!!) {
                // Inflated against container's layout parameters without being attached
                // (attachToRoot false); the row is then added to billingContainer.
                val view = layoutInflater.inflate(R.layout.item_billing, requireView().findViewById<LinearLayout>(R.id.container), false)
                (view.findViewById<TextView>(R.id.item_billing_type)).text = ausgl.ZAHLWEG_TXT
                (view.findViewById<TextView>(R.id.item_billing_value)).text = ausgl.AUGBW.orEmpty().formatSignedAmount()
                (view.findViewById<TextView>(R.id.item_billing_date)).text = getString(R.string.page_billing_date,
                        ausgl.AUGDT.formatDateOrEmpty())
                requireView().findViewById<LinearLayout>(R.id.billingContainer).addView(view)
            }
        } else requireView().findViewById<LinearLayout>(R.id.billingContainer).visibility = View.GONE

        // BANKL may hold several values split by commas. The account text puts each on its own
        // line: BANKN "123456" with BANKL "0100,0300" shows "123456/0100" and then "0300". The QR
        // code below uses only the first value, "0100"; a BANKL without a comma is used whole.
        val zBillDetail = invoice.ZBillDetail!!

        (requireView()
                .findViewById<TextView>(R.id.billing_detail_bank_account))
                .setText(zBillDetail.BANKN.toString() + "/" + zBillDetail.BANKL!!.replace(",", "\n"))
        (requireView().findViewById<TextView>(R.id.billing_detail_variable_symbol)).text = zBillDetail.ZZVARS
        (requireView().findViewById<TextView>(R.id.billing_detail_due_date)).text = invoice.FAEDN.formatDateOrEmpty()

        // The QR code is built from BANKN, the first BANKL value, ZZVARS and the detail's own
        // OBETW rather than invoice.OBETW used at the top; any of them null throws through !!.
        requireView().findViewById<QrCodeView>(R.id.billing_detail_qr_code).showQrCode(
                zBillDetail.BANKN!!,
                zBillDetail.BANKL!!.split(",").first(),
                zBillDetail.ZZVARS!!,
                zBillDetail.OBETW!!
        )
        // This runs after the status branches, so PGW_ACTIVE alone sets the pay button's final
        // visibility, also for branches above that set it GONE.
        requireView().findViewById<Button>(R.id.btnPay).visibility = if (zBillDetail.PGW_ACTIVE) View.VISIBLE else View.GONE
        // Sends the screen event with the bill's OBETW, STATUS and PYMET under the keys shown.
        trackScreen(bundleOf(
                "value" to invoice.OBETW,
                "status" to invoice.ZBillDetail!!.STATUS,
                "paymet" to invoice.ZBillDetail!!.PYMET))
    }

    /**
     * Loads the agreements for the selected identity and opens PaymentAgreementDetailFragment for
     * each agreement whose ARCHIVE_DOC_KEY equals docKey: no match opens nothing, and two matches
     * open two. selectedIdentity.value!! throws if no identity is selected.
     */
    private fun openAgreementByDocKey(docKey: String) {
        viewModel.getAgreements(getAppViewModel()!!.selectedIdentity.value!!).observe(viewLifecycleOwner,
                Observer { request: Resource<AgreementsResponse?> ->
                    if (request.isLoading) {
                        showProgress()
                    } else if (request.isSuccess) {
                        hideProgress()
                        // results!! throws if a success carries no result list.
                        request.data!!.getResults()!!.forEach { m: AgreementsResponse.Agreement ->
                            if (m.ARCHIVE_DOC_KEY == docKey) {
                                openFragment(PaymentAgreementDetailFragment(), bundleOf(ParamKey.DATA.name to m))
                            }
                        }
                    } else {
                        hideProgress()
                        reportError(request.exception)
                    }
                })
    }

    /**
     * Returns a new BillingViewModel on each call.
     */
    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    /**
     * Returns false; the screen event for this fragment is the trackScreen call in binding(),
     * which runs only once a bill is bound.
     */
    override fun shouldLogScreen(): Boolean {
        return false
    }

    override fun isContainerClickable(): Boolean {
        return false
    }

    /**
     * With no documentKey, the bill comes from the DATA argument; with one set, updateContent()
     * supplies it instead. A missing argument, or one of another type, leaves invoice unset and
     * the screen unbound.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        if (getAppViewModel()?.documentKey == null) {
            val data = arguments?.getSerializable(ParamKey.DATA.name)
            // The is check rejects both null and a value of any other type.
            if (data is BillsData) {
                invoice = data
                binding()
            }
        }

        // Runs on every view creation, whichever path supplies the bill.
        AppRater.trackLaunch(activity, "InvoiceDetail")
    }

}
