/*
 * Shows one dunning record and lets the user act on it. onViewCreated reads the serialized
 * DunningData from the arguments into dunningData, then fills in the status, amount, contact rows,
 * item list, bank details and QR code from it. initViews wires three buttons, and their click
 * handlers read that same field: one opens the payment data screen, one downloads a PDF document,
 * and one creates a payment order. The download checks storage permission first, and
 * onPermissionsGranted re-enters it once the permission is granted.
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
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Response.CreateOrderResponse
import cz.mitabex.innosvet.api.Response.DunningDataResponse.DunningData
import cz.mitabex.innosvet.api.Response.DunningDataResponse.ZDunningDataWebp
import cz.mitabex.innosvet.api.Response.PdfResponse
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.view.QrCodeView
import app.helpers.AppRater
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import app.helpers.getLocalIpAddress
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import repository.Resource
import app.viewmodel.BillingViewModel

class DunDetailFragment : BaseViewModelFragment<BillingViewModel>() {

    /**
     * Assigned in onViewCreated. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dunningData: DunningData

    override fun getLayoutResId() = R.layout.fragment_dun_detail
    override fun getTitleResId() = R.string.page_dunning_detail_title

    /**
     * Without storage permission, this only requests it and returns. Otherwise it shows progress
     * before the request, because the observer ignores the loading state. A success hands the
     * base64 content to fileManager, and an error is reported. ZZDUNKEY, the response data and
     * CONTENT are all asserted non-null.
     */
    private fun downloadDocument() {
        if (fileManager.hasStoragePermission()) {
            showProgress()
            // Each call starts a new request and a new observation bound to the view lifecycle.
            viewModel.getPaymentPdf("UP", dunningData.ZZDUNKEY!!).observe(viewLifecycleOwner, Observer<Resource<PdfResponse?>> { response ->
                if (response.isSuccess) {
                    hideProgress()
                    val result = response.data!!.getData()!!
                    fileManager.openPdfFromBase64(result.FILENAME, result.CONTENT!!)
                } else if (response.isError) {
                    hideProgress()
                    reportError(response.exception)
                }
            })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }

    override fun onPermissionsGranted() {
        downloadDocument()
    }

    /**
     * Appends one inflated row per item to containerDunItems without clearing it first.
     */
    private fun addDunningItems(list: List<ZDunningDataWebp>) {
        for (item in list) {
            // The parent is passed only for layout params; attachToRoot is false because addView
            // below attaches the row.
            val itemView = layoutInflater.inflate(R.layout.item_dun_item, requireView().findViewById<LinearLayout>(ViewIds.containerDunItems), false)
            itemView.findViewById<TextView>(ViewIds.txtItemName).text = item.ZZDUNTFT
            // The total is the sum of CASPO and MBETM parsed as Float and turned back into a
            // string. For example, "100" and "250.5" give "350.5" before formatting. A null value
            // throws, and so does non-numeric text, which raises NumberFormatException.
            itemView.findViewById<TextView>(ViewIds.txtItemTotal).text = (item.CASPO!!.toFloat() + item.MBETM!!.toFloat()).toString().formatAmountCzk()
            itemView.findViewById<TextView>(ViewIds.txtItemDueDate).text = item.FAEDN.formatDateOrEmpty()
            itemView.findViewById<TextView>(ViewIds.txtVariableSymbol).text = item.ZZDUNVS
            itemView.findViewById<TextView>(ViewIds.txtItemAmount).text = item.MBETM.orEmpty().formatAmountCzk()
            // The fine row is filled only for a positive CASPO. Zero or a negative value hides its
            // whole container.
            if (item.CASPO!!.toFloat() > 0f) {
                itemView.findViewById<TextView>(ViewIds.txtItemFine).text = item.CASPO!!.formatAmountCzk()
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.containerFine).visibility = View.GONE
            }
            requireView().findViewById<LinearLayout>(ViewIds.containerDunItems).addView(itemView)
        }
    }

    override fun initViews() {
        // The clicked button is passed on with the record, and DunPaymentDataFragment sets a
        // MaterialContainerTransform as its enter transition.
        requireView().findViewById<Button>(ViewIds.btnPaymentData).setClickAction { button: Button ->
            openFragment(DunPaymentDataFragment(), bundleOf(ParamKey.DATA.name to dunningData), button)
        }
        requireView().findViewById<Button>(ViewIds.btnStatusAction).setClickAction {
            downloadDocument()
        }
        // The order request combines the record, the device's local IP address and the signed-in
        // email.
        requireView().findViewById<Button>(ViewIds.btnPay).setClickAction { button: Button ->
            val request: CreateOrderRequest = CreateOrderRequest.forDun(dunningData, this@DunDetailFragment.getLocalIpAddress(), authManager.email)
            // Extend the button's log tag with the order details
            if (button.tag is String) {
                // The tag is replaced only when it is already a String.
                button.tag = request.createLogParams(button.tag as String)
            }
            // Loading shows progress. Every state that is neither loading nor success is reported
            // as an error.
            viewModel.createOrder(request).observe(viewLifecycleOwner, Observer<Resource<CreateOrderResponse?>> { response ->
                if (response.isLoading) {
                    showProgress()
                } else if (response.isSuccess) {
                    hideProgress()
                    val createOrderResponse: CreateOrderResponse = response.data!!
                    val response = createOrderResponse.MT_CreateOrder_Response!!
                    // Only the exact status code "SUCCESS" navigates on, passing the redirect URI,
                    // the order id and DunsFragment's simple name as the target. Any other code
                    // shows a generic payment error.
                    if (response.status!!.statusCode == "SUCCESS") {
                        navigateTo(PayUFragment(), bundleOf(
                            ParamKey.DATA.name to response.redirectUri,
                            ParamKey.VALUE.name to response.orderId,
                            ParamKey.TARGET.name to DunsFragment::class.java.simpleName
                        ))
                    } else {
                        showMessage(getString(R.string.error_pay))
                    }
                } else {
                    hideProgress()
                    reportError(response.exception)
                }
            })
        }
    }

    override fun createViewModel() = BillingViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedElementEnterTransition = MaterialContainerTransform()
        // The cast is to a non-null type, so missing arguments or a missing DATA entry throw here.
        dunningData = arguments?.getSerializable(ParamKey.DATA.name) as DunningData

        // Compares ZZDUNO2 with ZZDUNU2 as Float values. With "1200" and "1200", the equal branch
        // shows ZZDUNU2 under the complete label on orange. With "700" and "1200", the other
        // branch shows 700 under the to-pay label on light orange.
        if (dunningData.ZZDUNO2!!.toFloat() == dunningData.ZZDUNU2!!.toFloat()) {
            view.findViewById<TextView>(ViewIds.txtDunStatus).text = getString(R.string.page_dun_unpaid, dunningData.ZZDUNHW?.toLowerCase())
            view.findViewById<TextView>(ViewIds.txtAmountLabel).setText(R.string.page_dun_complete)
            view.findViewById<TextView>(ViewIds.txtAmountValue).text = dunningData.ZZDUNU2.orEmpty().formatAmountCzk()
            view.findViewById<LinearLayout>(ViewIds.containerAmount).setBackgroundResource(R.color.orange)
            view.findViewById<TextView>(ViewIds.txtAmountNote).text = getString(R.string.page_dun_all_amounts)
        } else {
            view.findViewById<TextView>(ViewIds.txtDunStatus).text = getString(R.string.page_dun_partly_payed)
            view.findViewById<TextView>(ViewIds.txtAmountLabel).text = getString(R.string.page_dun_to_pay)
            view.findViewById<TextView>(ViewIds.txtAmountValue).text = dunningData.ZZDUNO2.orEmpty().formatAmountCzk()
            view.findViewById<LinearLayout>(ViewIds.containerAmount).setBackgroundResource(R.color.orangeLight)
        }

        // Only the exact string "1" makes the download button visible; otherwise the layout's
        // visibility stays.
        if ("1" == dunningData.ZZARCHF) {
            view.findViewById<Button>(ViewIds.btnStatusAction).visibility = View.VISIBLE
        }

        view.findViewById<ImageView>(ViewIds.imgStatusIcon).visibility = View.GONE
        // The text and log tag are set even when the button stays hidden.
        view.findViewById<Button>(ViewIds.btnStatusAction).apply {
            setText(R.string.page_dun_download)
            tag = "Button.DunningDetailDownloadDocument"
        }

        // The email and SMS rows appear only when their values are non-null.
        dunningData.SMTPADR?.let {
            view.findViewById<TextView>(ViewIds.txtDunTypeEmail).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.txtDunTypeEmailValue).apply { visibility = View.VISIBLE }.text = it
        }

        dunningData.TELNRLG?.let {
            view.findViewById<TextView>(ViewIds.txtDunTypeSMS).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.txtDunTypeSMSValue).apply { visibility = View.VISIBLE }.text = it
        }

        addDunningItems(dunningData.ZDunningDataWebpSet!!.results!!)

        // Commas in OWBANKL become line breaks, so OWBANKN "123" with OWBANKL "A,B" shows "123/A"
        // and then "B" on the next line.
        view.findViewById<TextView>(ViewIds.txtBankAccount).text = "${dunningData.OWBANKN}/${dunningData.OWBANKL!!.replace(",", "\n")}"

        view.findViewById<TextView>(ViewIds.txtPaymentVariableSymbol).text = dunningData.ZZVARS

        // The QR code gets the unsplit OWBANKL and the ZZDUNU2 amount in both status branches. All
        // four values are asserted non-null.
        view.findViewById<QrCodeView>(ViewIds.qrCode).showQrCode(dunningData.OWBANKN!!, dunningData.OWBANKL!!, dunningData.ZZVARS!!, dunningData.ZZDUNU2!!)

        // The pay button is shown only when PGW_ACTIVE is true.
        view.findViewById<Button>(ViewIds.btnPay).visibility = if (dunningData.PGW_ACTIVE) View.VISIBLE else View.GONE

        trackScreen(bundleOf("value" to dunningData.ZZDUNU2, "unpaid" to dunningData.ZZDUNO2))
        AppRater.trackLaunch(activity, "DunDetail")
    }

    override fun isMainScreen() = false

    /**
     * Nothing is observed up front; the view model is used only from the click handlers.
     */
    override fun initViewModelState() = Unit
}
