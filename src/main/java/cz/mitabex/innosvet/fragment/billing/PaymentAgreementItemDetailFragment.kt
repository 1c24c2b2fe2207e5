/*
 * Shows one installment of a payment agreement as a status banner, a list of its sub-items and
 * bank transfer data with a QR code, and lets the user pay online or download an archived PDF.
 * onViewCreated reads the installment and its agreement from the arguments. It then either fills
 * the screen at once or, when appViewModel carries a documentKey, reloads the agreements first and
 * swaps in the matching installment. The pay button sends an order request and opens PayUFragment
 * on success. The PDF button depends on storage permission, and onPermissionsGranted retries the
 * download after a grant.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import app.helpers.getLocalIpAddress
import app.helpers.setClickAction
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.view.QrCodeView

class PaymentAgreementItemDetailFragment: BaseViewModelFragment<BillingViewModel>() {
    /**
     * Both are set from the arguments in onViewCreated; payment may later be replaced by a
     * reloaded item, and click handlers read whichever value is current at tap time.
     */
    private lateinit var agreement: AgreementsResponse.Agreement
    private lateinit var payment: AgreementsResponse.ZInstPlnItem

    /**
     * ARCHIVE_DOC_TYPE and ARCHIVE_DOC_KEY are asserted non-null, so a null value throws here.
     * Without permission this only asks for it, and the retry comes through onPermissionsGranted.
     */
    private fun downloadPdf() {
        if (fileManager.hasStoragePermission()) {
            showProgress()
            viewModel.getPaymentPdf(payment.ARCHIVE_DOC_TYPE!!, payment.ARCHIVE_DOC_KEY!!)
                .observe(viewLifecycleOwner) {
                    // Progress is shown before the call and hidden only on a success or error
                    // result; a loading result changes nothing here.
                    if (it.isSuccess) {
                        hideProgress()
                        val pdf = it.data!!.getData()!!
                        fileManager.openPdfFromBase64(pdf.FILENAME, pdf.CONTENT!!)
                    } else if (it.isError) {
                        hideProgress()
                        reportError(it.exception)
                    }
                }
        } else {
            fileManager.requestStoragePermission(this)
        }
    }

    override fun initViews() {
        // Each tap builds a new request from the current payment, the agreement, the device's
        // local IP and the signed-in email, and starts a new observation of createOrder.
        requireView().findViewById<Button>(R.id.btnPay).setClickAction { button ->
            CreateOrderRequest.forAgreement(
                payment,
                agreement,
                getLocalIpAddress(this),
                authManager.email
            ).let { request ->
                if (button.tag is String) {
                    // Only a String tag is converted into log parameters built from the request; a
                    // tag of any other type is left as it is.
                    button.tag = request.createLogParams(button.tag as String)
                }
                viewModel.createOrder(request).observe(viewLifecycleOwner) {
                    when {
                        // Any result that is neither loading nor success falls to the else branch
                        // and is reported as an error.
                        it.isLoading ->
                            showProgress()
                        it.isSuccess -> {
                            hideProgress()
                            it.data!!.MT_CreateOrder_Response!!.let { response ->
                                if (response.status!!.statusCode == "SUCCESS") {
                                    // Only statusCode "SUCCESS" opens the payment page, passing
                                    // the redirect URI, the order id and the installment due date;
                                    // any other code shows the generic error_pay message.
                                    openFragment(
                                        PayUFragment(),
                                        bundleOf(
                                            ParamKey.DATA.name to response.redirectUri,
                                            ParamKey.VALUE.name to response.orderId,
                                            ParamKey.ITEM.name to payment.FAEDN
                                        )
                                    )
                                } else {
                                    showMessage(getString(R.string.error_pay))
                                }
                            }
                        }
                        else -> {
                            hideProgress()
                            reportError(it.exception)
                        }
                    }
                }
            }
        }
        requireView().findViewById<Button>(R.id.btnStatusAction).setClickAction {
            downloadPdf()
        }
    }

    /**
     * Requires the view to exist and payment to be set. Fields that are asserted with !! throw if
     * the item lacks them.
     */
    private fun populateDetails() {
        requireView().findViewById<TextView>(R.id.txtStatusTitle).text =
            getString(R.string.page_agreement_item_status)

        // For example, STATUS "ND" gives an orange banner with the amount and the pay-now text,
        // while "NU" gives a green banner and hides the amount and payment data. Any other status
        // leaves the banner as defined in the layout.
        when (payment.STATUS) {
            "NC", "NC+" -> {
                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).text =
                    getString(R.string.page_agreement_item_amount)
                requireView().findViewById<TextView>(R.id.txtStatusValue).text =
                    payment.OBETW!!.formatAmountCzk()
                requireView().findViewById<TextView>(R.id.txtStatusDescription).text =
                    getString(R.string.page_agreement_item_pay, payment.FAEDN!!.formatDateOrEmpty())
                requireView().findViewById<LinearLayout>(R.id.statusContainer).setBackgroundResource(R.color.blueLight)
                requireView().findViewById<ImageView>(R.id.imgStatusIcon).visibility = View.GONE
            }
            "ND" -> {
                requireView().findViewById<ImageView>(R.id.imgStatusIcon).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).text =
                    getString(R.string.page_agreement_item_amount)
                requireView().findViewById<TextView>(R.id.txtStatusValue).text =
                    payment.OBETW!!.formatAmountCzk()
                requireView().findViewById<TextView>(R.id.txtStatusDescription).text =
                    getString(R.string.page_billing_paynow)
                requireView().findViewById<LinearLayout>(R.id.statusContainer).setBackgroundResource(R.color.orange)
                requireView().findViewById<ImageView>(R.id.imgStatusIcon).visibility = View.GONE
            }
            "ND+" -> {
                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).text =
                    getString(R.string.page_agreement_item_amount)
                requireView().findViewById<TextView>(R.id.txtStatusValue).text =
                    payment.OBETW!!.formatAmountCzk()
                requireView().findViewById<ImageView>(R.id.imgStatusIcon).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtStatusDescription).text =
                    getString(R.string.page_billing_paynow)
                requireView().findViewById<LinearLayout>(R.id.statusContainer).setBackgroundResource(R.color.orange)
            }
            "NU" -> {
                requireView().findViewById<TextView>(R.id.txtStatusDescription).text =
                    getString(R.string.page_agreement_item_payed)
                requireView().findViewById<ImageView>(R.id.imgStatusIcon).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txtStatusValueTitle).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtStatusValue).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtStatusDescription).text =
                    getString(R.string.page_agreement_item_payment_payed)
                requireView().findViewById<LinearLayout>(R.id.statusContainer).setBackgroundResource(R.color.colorGreen)
                // The account, variable symbol and QR code below are still filled for "NU", but
                // they stay hidden inside this container.
                requireView().findViewById<LinearLayout>(R.id.paymentDataContainer).visibility = View.GONE
            }
        }

        // The PDF button is switched on only when ARCHIVE_EXIST is "X"; otherwise its visibility
        // is whatever the layout sets.
        if (payment.ARCHIVE_EXIST == "X") {
            requireView().findViewById<Button>(R.id.btnStatusAction).run {
                visibility = View.VISIBLE
                setText(R.string.common_dwnload_pdf)
            }
        }

        // ZInstPlnItemsClitSet and its results must be non-null. An empty list hides
        // billingContainer instead of adding rows.
        if (payment.ZInstPlnItemsClitSet!!.results!!.isNotEmpty()) {
            payment.ZInstPlnItemsClitSet!!.results!!.forEach {
                // The container is passed only for layout parameters, because attachToRoot is
                // false; the row is attached to billingContainer below.
                layoutInflater.inflate(
                    R.layout.item_billing,
                    requireView().findViewById(R.id.container),
                    false
                ).let { child ->
                    child.findViewById<TextView>(R.id.txtBillingTitle).text = it.TEXT
                    // A null BETRW is formatted as an empty string rather than throwing.
                    child.findViewById<TextView>(R.id.txtBillingAmount).text =
                        it.BETRW.orEmpty().formatSignedAmount()
                    child.findViewById<TextView>(R.id.txtBillingDate).text =
                        getString(R.string.page_billing_date_simple, it.FAEDN.formatDateOrEmpty())
                    requireView().findViewById<LinearLayout>(R.id.billingContainer).addView(child)
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.billingContainer).visibility = View.GONE
        }

        // This shows the account number and bank code separated by a slash; through Kotlin string
        // templates, a null part appears as the text "null".
        requireView().findViewById<TextView>(R.id.txtAccountNumber).text =
            "${payment.BANKN_OWN}/${payment.BANKL_OWN}"
        requireView().findViewById<TextView>(R.id.txtVariableSymbol).text =
            payment.KEY_ZZVARS_INSTPLN
        requireView().findViewById<TextView>(R.id.txtDueDate).text =
            payment.FAEDN!!.formatDateOrEmpty()
        requireView().findViewById<TextView>(R.id.txtAmount).text =
            payment.OBETW!!.formatAmountCzk()

        // All four values are asserted non-null, so the QR code is drawn only from a complete set
        // of payment data.
        requireView().findViewById<QrCodeView>(R.id.qrCodeView).showQrCode(
            payment.BANKN_OWN!!,
            payment.BANKL_OWN!!,
            payment.KEY_ZZVARS_INSTPLN!!,
            payment.OBETW!!
        )
        // Sends the amount and status as the analytics parameters for this screen view.
        trackScreen(bundleOf(
            "value" to payment.OBETW,
            "status" to payment.STATUS
        ))
    }

    /**
     * Called after the storage permission requested in downloadPdf is granted, and retries the
     * download.
     */
    override fun onPermissionsGranted() {
        downloadPdf()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_agreement_item_detail

    override fun getTitleResId(): Int = R.string.page_agreements_item_detail_title

    override fun createViewModel(): BillingViewModel =
        BillingViewModel()

    /**
     * The arguments must hold a Serializable installment under DATA and the agreement under VALUE;
     * a missing bundle or wrong type throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments!!.let {
            payment = it.getSerializable(ParamKey.DATA.name) as AgreementsResponse.ZInstPlnItem
            agreement = it.getSerializable(ParamKey.VALUE.name) as AgreementsResponse.Agreement
        }
        // Without a documentKey on appViewModel, the item passed in the arguments is shown as is,
        // with no reload.
        if (appViewModel?.documentKey == null) {
            populateDetails()
        } else {
            // Reload the agreements and pick the payment item matching the selected value
            viewModel.getAgreements(appViewModel?.selectedIdentity?.value!!)
                .observe(viewLifecycleOwner) {
                // The content container is hidden while loading, so a half-filled screen is not
                // shown.
                if (it.isLoading) {
                    showProgress()
                    requireView().findViewById<LinearLayout>(R.id.container).visibility = View.GONE
                } else if (it.isSuccess) {
                    hideProgress()
                    requireView().findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
                    // documentKey is cleared after the first successful match below. A later
                    // success emission therefore skips repopulating, which keeps sub-item rows
                    // from being added twice.
                    if (appViewModel?.documentKey != null) {
                        // Matches the agreement by ARCHIVE_DOC_KEY, then the first item whose
                        // FAEDN equals documentKey. If nothing matches, payment keeps the item from
                        // the arguments.
                        it.data!!.getResults()?.firstOrNull { it.ARCHIVE_DOC_KEY == agreement.ARCHIVE_DOC_KEY }?.ZInstPlnItemsSet?.results?.firstOrNull {
                            it.FAEDN == appViewModel?.documentKey
                        }?.let {
                            payment = it
                        }
                        // documentKey is cleared before populating, so the selection is applied
                        // once and is not carried to the next opening of this screen.
                        appViewModel?.documentKey = null
                        populateDetails()
                    }
                } else {
                    // On failure the installment from the arguments is still shown after the error
                    // is reported.
                    requireView().findViewById<LinearLayout>(R.id.container).visibility = View.VISIBLE
                    hideProgress()
                    reportError(it.exception)
                    populateDetails()
                }
            }
        }
    }

    override fun initViewModelState() {
    }
}
