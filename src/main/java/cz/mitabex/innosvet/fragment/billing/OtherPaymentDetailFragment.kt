/*
 * Shows one other-payment record: its status text and colour, amount, due date, line items, bank
 * account, variable symbol and QR code. It also offers a document download, a link to the related
 * agreement and online payment. onViewCreated gets the payment from the arguments or by loading
 * the list through BillingViewModel, stores it in the lateinit payment field and calls
 * bindPaymentDetails. Every handler afterwards reads that same field, so it must be assigned
 * before any of them runs. Each network call returns an observed Resource whose loading, success
 * and error states drive the progress indicator and error reporting.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer

import app.helpers.AppRater
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import app.helpers.getLocalIpAddress
import app.helpers.setClickAction
import app.viewmodel.BillingViewModel

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.api.Response.CreateOrderResponse
import cz.mitabex.innosvet.api.Response.OtherPaymentsResponse
import cz.mitabex.innosvet.api.Response.PdfResponse
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

import kotlinx.android.synthetic.main.fragment_other_payment_detail.*
import kotlinx.android.synthetic.main.item_billing.view.*

import repository.Resource

import app.formatters.PaymentStatusFormatter

/**
 * Shows one OtherPayment. It comes from the arguments, or, when the app view model's documentKey is
 * set, from the loaded list, matched on ARCHIVE_DOC_KEY.
 */
class OtherPaymentDetailFragment : BaseViewModelFragment<BillingViewModel>() {
    /**
     * Set only in onViewCreated, from the arguments or from the matched list entry, and read by
     * every other method. Reading it before assignment throws
     * UninitializedPropertyAccessException, which is why the list path checks
     * ::payment.isInitialized before binding.
     */
    private lateinit var payment: OtherPaymentsResponse.OtherPayment

    /**
     * Sets the default title, status background and a hidden amount area first, then picks texts
     * in layers. STATUS PA or NS is decided first, then PYMET, then STATUS inside it, then
     * ZZAUGTP. For example, PYMET A, STATUS NC+ and ZZAUGTP 12 switch the title to status2, show
     * the amount area, label the amount with anc12 and describe it with the due date. A
     * combination that no branch lists keeps the defaults set at the top.
     */
    private fun bindPaymentDetails() {
        img_other_page_title.text = getString(R.string.page_other_payments_detail_status)
        // STATUS must be non-null here, because the !! throws before any other text is set.
        sv_other_status.background = PaymentStatusFormatter(payment.STATUS!!).createBackground()
        // Hidden by default. Only the branches that set it back to VISIBLE show the payment data
        // area.
        paymentDataContainer.visibility = View.GONE
        // ARCHIVE_EXIST is compared as the string "1". Any other value, null included, adds no
        // download action.
        if(payment.ARCHIVE_EXIST == "1"){
            sv_other_status.setAction(getString(R.string.page_other_payments_download),"Button.OtherPaymentsShowDocument",object :
                View.OnClickListener{
                override fun onClick(view: View?) {
                    downloadDocument()
                }

            })
        }
        when{
            // PA and NS are tested before PYMET, so they decide the texts whatever the payment
            // method is.
            payment.STATUS == "PA" -> sv_other_status.setDescriptionRes(R.string.page_billing_unpayd_1)
            payment.STATUS == "NS" -> {
                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                // NS gets the status2 title, the second unpaid description and an action that
                // opens the agreement detail.
                sv_other_status.setDescriptionRes(R.string.page_billing_unpayd_2).setAction(
                        getString(R.string.page_other_payments_detail_agreement),"Button.OtherPaymentsShowDetail",object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // ARCHIVE_DOC_KEY_SK is read when the action is tapped, not while binding,
                        // and must be non-null then.
                        openAgreementDetail(payment.ARCHIVE_DOC_KEY_SK!!)
                    }

                })
            }
            else -> {
                // PYMET selects one of five blocks: A, B, U, N and S. Any other value, null
                // included, leaves the title, description and amount from the defaults.
                when(payment.PYMET){
                    "A" -> {
                        // Under A, ND and ND+ use the pay-now description, while NC and NC+ use
                        // the due-date description. A STATUS not listed here changes nothing.
                        when(payment.STATUS){
                            "ND" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // OBETW is the amount shown in CZK, and it must be non-null in
                                // every branch that formats it.
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_billing_paynow))
                            }
                            "NC" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // FAEDN goes through formatDateOrEmpty into the
                                // page_other_payments_detail_pay text, so it must be non-null
                                // here.
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                            }
                            "NC+" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // ZZAUGTP picks the amount label. 11 gives anc11, 12 gives anc12,
                                // and any other value, null included, gives anc.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_anc11))
                                        .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                                    "12" -> {
                                        // Repeats the VISIBLE already set a few lines above.
                                        // Visibility ends up the same either way.
                                        paymentDataContainer.visibility = View.VISIBLE
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_anc12))
                                            .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                                    }
                                    else -> {
                                        paymentDataContainer.visibility = View.VISIBLE
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_anc))
                                            .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                                    }
                                }
                            }
                            "ND+" ->{
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // ND+ pairs the pay-now description with anc11 for 11, and12 for
                                // 12 and and otherwise. The label set differs from the one NC+
                                // uses for 12 and for the fallback.
                                when(payment.ZZAUGTP) {
                                    "11" -> sv_other_status.setValues(
                                            payment.OBETW!!.formatAmountCzk(),
                                            getString(R.string.page_other_payments_status_anc11))
                                            .setDescription(getString(R.string.page_billing_paynow))

                                    "12" -> {
                                        // The and12 label shown here is the one used for ND+ with
                                        // ZZAUGTP 12.
                                        sv_other_status.setValues(
                                                payment.OBETW!!.formatAmountCzk(),
                                                getString(R.string.page_other_payments_status_and12))
                                                .setDescription(getString(R.string.page_billing_paynow))
                                    }
                                    else -> {
                                        sv_other_status.setValues(
                                                payment.OBETW!!.formatAmountCzk(),
                                                getString(R.string.page_other_payments_status_and))
                                                .setDescription(getString(R.string.page_billing_paynow))
                                    }
                                }
                            }
                            "NU" -> when(payment.ZZAUGTP){
                                "11" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_zap))
                                "12" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vz))
                                else -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vy))
                            }
                        }
                    }
                    "B" -> {
                        // Method B repeats the A block branch for branch, with the same strings,
                        // labels and visibility.
                        when(payment.STATUS){
                            "ND" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // Same as A with ND: status2 title, visible amount area, plain
                                // amount label and pay-now description.
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_billing_paynow))
                            }
                            "NC" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                            }
                            "NC+" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // Same ZZAUGTP choice as under A: anc11, anc12 or anc, each with
                                // the due-date description.
                                when(payment.ZZAUGTP){
                                    "11" -> {
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_anc11))
                                            .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                                    }
                                    "12" -> {
                                        paymentDataContainer.visibility = View.VISIBLE
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_anc12))
                                            .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                                    }
                                    else -> {
                                        paymentDataContainer.visibility = View.VISIBLE
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_anc))
                                            .setDescription(getString(R.string.page_other_payments_detail_pay,payment.FAEDN!!.formatDateOrEmpty()))
                                    }
                                }
                            }
                            "ND+" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // ND+ under B uses the same anc11, and12 and and labels as under
                                // A.
                                when(payment.ZZAUGTP){
                                    "11" -> {
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_anc11))
                                            .setDescription(getString(R.string.page_billing_paynow))
                                    }
                                    "12" -> {
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_and12))
                                            .setDescription(getString(R.string.page_billing_paynow))
                                    }
                                    else -> {
                                        sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_and))
                                            .setDescription(getString(R.string.page_billing_paynow))
                                    }
                                }
                            }
                            "NU" -> when(payment.ZZAUGTP){
                                "11" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_zap))
                                "12" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vz))
                                else -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vy))
                            }
                        }
                    }
                    "U" -> {
                        // Method U never shows the payment data area. PC and PN give the same
                        // texts, and PC+ and PN+ give the same texts.
                        when(payment.STATUS){
                            "PC" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                // The plain amount label with the status_u description, used by
                                // both PC and PN.
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_other_payments_status_u))
                            }
                            "PN" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_other_payments_status_u))
                            }
                            "PC+" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                // ZZAUGTP picks the pc11, pc12 or pc label. Any other or null
                                // value gives pc.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_pc11))
                                        .setDescription(getString(R.string.page_other_payments_status_u))
                                    "12" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_pc12))
                                        .setDescription(getString(R.string.page_other_payments_status_u))
                                    else -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_pc))
                                        .setDescription(getString(R.string.page_other_payments_status_u))
                                }
                            }
                            "PN+" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                // PN+ shares PC+'s labels exactly, so a change to one should
                                // usually be mirrored in the other.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_pc11))
                                        .setDescription(getString(R.string.page_other_payments_status_u))
                                    "12" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_pc12))
                                        .setDescription(getString(R.string.page_other_payments_status_u))
                                    else -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_pc))
                                        .setDescription(getString(R.string.page_other_payments_status_u))
                                }
                            }
                            "PV" -> {
                                // PV sets only a description, leaving the title, amount and
                                // visibility from the defaults. 11 gives vp, 12 gives vz and
                                // anything else gives vy.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vp))
                                    "12" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vz))
                                    else -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vy))
                                }
                            }
                        }
                    }
                    "N" -> {
                        // Method N describes each due amount with the own bank account.
                        // page_billing_from_account is filled with BANKN_OWN and then BANKL_OWN,
                        // in that order.
                        when(payment.STATUS){
                            "NC" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // NC and ND give identical texts under N.
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                            }
                            "ND" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                            }
                            "NC+" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // ZZAUGTP picks the nnc11, nnc12 or nnc label, always with the
                                // own-account description.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_nnc11))
                                        .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                                    "12" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_nnc12))
                                        .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                                    else -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_nnc))
                                        .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                                }
                            }
                            "ND+" -> {
                                img_other_page_title.text = getString(R.string.page_other_payments_detail_status2)
                                paymentDataContainer.visibility = View.VISIBLE
                                // ND+ uses the same nnc labels as NC+ under N.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_nnc11))
                                        .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                                    "12" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_nnc12))
                                        .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                                    else -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_nnc))
                                        .setDescription(getString(R.string.page_billing_from_account,payment.BANKN_OWN,payment.BANKL_OWN))
                                }
                            }
                            "NU" -> when(payment.ZZAUGTP){
                                "11" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_zap))
                                "12" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vz))
                                else -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vy))
                            }
                        }
                    }

                    "S" -> {
                        // Method S mirrors U with the status_b description. It never switches the
                        // title to status2 and never shows the payment data area.
                        when(payment.STATUS){
                            "PC" -> {
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_other_payments_status_b))
                            }
                            "PN" -> {
                                sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_detail_amount))
                                    .setDescription(getString(R.string.page_other_payments_status_b))
                            }
                            "PC+" -> {
                                // ZZAUGTP picks the spc11, spc12 or spc label. PN+ below makes the
                                // same choice.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_spc11))
                                        .setDescription(getString(R.string.page_other_payments_status_b))
                                    "12" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_spc12))
                                        .setDescription(getString(R.string.page_other_payments_status_b))
                                    else -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_spc))
                                        .setDescription(getString(R.string.page_other_payments_status_b))
                                }
                            }
                            "PN+" -> {
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_spc11))
                                        .setDescription(getString(R.string.page_other_payments_status_b))
                                    "12" -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_spc12))
                                        .setDescription(getString(R.string.page_other_payments_status_b))
                                    else -> sv_other_status.setValues(payment.OBETW!!.formatAmountCzk(),getString(R.string.page_other_payments_status_spc))
                                        .setDescription(getString(R.string.page_other_payments_status_b))
                                }
                            }
                            "PV" -> {
                                // PV under S gives the same vp, vz and vy descriptions as under U.
                                when(payment.ZZAUGTP){
                                    "11" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vp))
                                    "12" -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vz))
                                    else -> sv_other_status.setDescription(getString(R.string.page_other_payments_status_vy))
                                }
                            }
                        }
                    }
                }
            }
        }
        // ZReceivableClitDetailSet and its results must both be non-null. An empty list hides
        // billingContainer instead of adding rows.
        if (payment.ZReceivableClitDetailSet!!.results!!.size > 0) {
            // Each detail becomes one inflated item_billing row. The row is inflated with
            // container for layout params but not attached, then added to billingContainer.
            payment.ZReceivableClitDetailSet!!.results!!.forEach { detail ->
                val viewBilling = layoutInflater.inflate(R.layout.item_billing, container, false)
                viewBilling.tv_billing_name.text = detail.TEXT
                // A null BETRW becomes an empty string before formatSignedAmount is called.
                viewBilling.tv_billing_price.text = detail.BETRW.orEmpty().formatSignedAmount()
                viewBilling.tv_billing_date.text = detail.FAEDN.formatDateOrEmpty()
                billingContainer.addView(viewBilling)
            }
        } else {
            billingContainer.visibility = View.GONE
        }
        // Joins the account number and bank code with a slash. For example, 123456789 and 0300
        // give 123456789/0300.
        tv_other_osa.text = "${payment.BANKN_OWN}/${payment.BANKL_OWN}"
        tv_other_vs.text = payment.ZZVARS
        tv_other_pay_date.text = payment.FAEDN!!.formatDateOrEmpty()
        // The QR code is built from the account number, bank code, variable symbol and amount. All
        // four must be non-null.
        qr_other_code.showQrCode(payment.BANKN_OWN!!, payment.BANKL_OWN!!, payment.ZZVARS!!, payment.OBETW!!)
        // PGW_ACTIVE alone decides whether the pay button is visible. When it is false, initViews'
        // click handler is unreachable.
        btnPay.visibility = if(payment.PGW_ACTIVE) View.VISIBLE else View.GONE
        // Sends the amount and status as a bundle with the screen event. shouldLogScreen returns
        // false, so this is the event this screen sends.
        trackScreen(
            bundleOf("value" to payment.OBETW, "status" to payment.STATUS)
        )
    }

    /**
     * Without storage permission it only requests it, and onPermissionsGranted calls this method
     * again. With permission it shows progress before the request, because the observer hides it
     * on success or error.
     */
    private fun downloadDocument() {
        if (fileManager.hasStoragePermission()) {
            showProgress()
            // ARCHIVE_DOC_TYPE and ARCHIVE_DOC_KEY must both be non-null when the download is
            // tapped.
            viewModel.getPaymentPdf(
                payment.ARCHIVE_DOC_TYPE!!,
                payment.ARCHIVE_DOC_KEY!!
            ).observe(
                viewLifecycleOwner,
                object : Observer<Resource<PdfResponse?>> {
                    override fun onChanged(it: Resource<PdfResponse?>) {
                        when {
                            // This observer takes the loaded PDF from the isSuccess state. it.data
                            // and its inner data must both be present there.
                            it.isSuccess -> {
                                hideProgress()
                                // The returned file's CONTENT is base64 text and must be non-null.
                                // FILENAME is passed as it is.
                                it.data!!.getData()!!.let { file ->
                                    fileManager.openPdfFromBase64(file.FILENAME, file.CONTENT!!)
                                }
                            }
                            // Any other state, isLoading included, does nothing here.
                            it.isError -> {
                                hideProgress()
                                reportError(it.exception)
                            }
                        }
                    }
                }
            )
        } else fileManager.requestStoragePermission(this)
    }

    /**
     * Runs after the storage request is granted, so the repeated call now passes the permission
     * check and starts the download.
     */
    override fun onPermissionsGranted() = downloadDocument()

    /**
     * Sets only the pay button handler. The order request is built on each click from the payment
     * held at that moment, together with the local IP address and the signed-in email.
     */
    override fun initViews() {
        btnPay.setClickAction {
            val paymentRequest = CreateOrderRequest.forOtherPayment(
                payment,
                getLocalIpAddress(),
                authManager.email
            )
            // Only a String tag is passed to createLogParams and replaced with its result. Any
            // other tag is left untouched.
            if (it.tag is String) {
                it.tag = paymentRequest.createLogParams(it.tag as String)
            }
            // Each click starts a new createOrder call and a new observer tied to
            // viewLifecycleOwner.
            viewModel.createOrder(paymentRequest).observe(viewLifecycleOwner, object :
                Observer<Resource<CreateOrderResponse?>> {
                override fun onChanged(it: Resource<CreateOrderResponse?>) {
                    when {
                        it.isLoading -> showProgress()
                        it.isSuccess -> {
                            hideProgress()
                            // On success, MT_CreateOrder_Response and its status must be present,
                            // or the !! throws.
                            val response = it.data!!.MT_CreateOrder_Response!!
                            // Only the exact code SUCCESS navigates. Any other code shows the
                            // error_pay message instead.
                            if (response.status!!.statusCode == "SUCCESS") {
                                // PayUFragment receives the redirect URI under DATA, the order id
                                // under VALUE and the payment's ARCHIVE_DOC_KEY under ITEM.
                                navigate(
                                    PayUFragment(),
                                    bundleOf(
                                        ParamKey.DATA.name to response.redirectUri,
                                        ParamKey.VALUE.name to response.orderId,
                                        ParamKey.ITEM.name to payment.ARCHIVE_DOC_KEY
                                    )
                                )
                            } else showMessage(getString(R.string.error_pay))
                        }
                        else -> {
                            // Covers isError and any other state that is neither loading nor
                            // success.
                            hideProgress()
                            reportError(it.exception)
                        }
                    }
                }

            })


        }
    }


    /**
     * Each call returns a new BillingViewModel. Every load in this fragment goes through the
     * returned instance as viewModel.
     */
    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    /**
     * The layout whose views the synthetic references in this fragment point to.
     */
    override val layoutResId: Int
        get() = R.layout.fragment_other_payment_detail
    /**
     * Returns false. The screen event for this page is sent by trackScreen in bindPaymentDetails
     * instead.
     */
    override fun shouldLogScreen(): Boolean {
        return false
    }

    /**
     * Empty: no observers are set up here. Loads start in onViewCreated and in the click handlers.
     */
    override fun initViewModelState() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null documentKey means the payment was passed in. arguments must be present and hold an
        // OtherPayment under ParamKey.DATA. A non-null documentKey holds the ARCHIVE_DOC_KEY to look
        // up in the loaded list.
        if(getAppViewModel()?.documentKey==null)
        {
            // arguments must be non-null and hold an OtherPayment under DATA. Otherwise the !! or
            // the cast throws.
            payment = arguments!!.getSerializable(ParamKey.DATA.name) as OtherPaymentsResponse.OtherPayment
            bindPaymentDetails()
        }else{
            // selectedIdentity and its value must both be set, or the !! throws before the load
            // starts.
            viewModel.getOtherPayments(getAppViewModel()?.selectedIdentity!!.value!!).observe(viewLifecycleOwner,object : Observer<Resource<OtherPaymentsResponse?>>{
                override fun onChanged(it: Resource<OtherPaymentsResponse?>) {
                    // isLoading hides container. isSuccess and isError show it again.
                    if(it.isLoading)
                    {
                        showProgress()
                        container.visibility = View.GONE
                    }
                    when{
                        // The loaded list is read from the isSuccess state of this observer.
                        it.isSuccess->{
                            hideProgress()
                            container.visibility = View.VISIBLE
                            // documentKey is cleared below after the first binding. A later emission
                            // therefore fails this check and binds nothing more.
                            if(getAppViewModel()?.documentKey!=null)
                            {
                                // Pick the loaded payment whose document key was requested, then consume the request
                                it.data!!.getResults()?.firstOrNull{rawPayment->rawPayment.ARCHIVE_DOC_KEY==getAppViewModel()?.documentKey}?.let{matchingPayment->
                                    payment = matchingPayment
                                    // Kept in the arguments for a recreated view.
                                    arguments = bundleOf(ParamKey.DATA.name to matchingPayment)
                                }
                                // Cleared whether or not a payment matched. With no match and no
                                // earlier assignment, payment stays uninitialized and nothing is
                                // bound.
                                getAppViewModel()?.documentKey = null
                                // For example, if documentKey is 42 and the list holds no
                                // ARCHIVE_DOC_KEY 42, nothing is assigned and this check skips
                                // binding.
                                if (::payment.isInitialized) bindPaymentDetails()


                            }
                        }
                        it.isError->{
                            hideProgress()
                            container.visibility = View.VISIBLE
                            // Reports the error before any binding.
                            reportError(it.exception)
                            // This binds with whatever payment already holds, if any; the failed
                            // load assigned nothing.
                            if (::payment.isInitialized) bindPaymentDetails()
                        }
                    }
                }

            })
        }
        // Records the launch under OtherPaymentDetail on both paths, right after the payment is
        // bound or its load has started.
        AppRater.trackLaunch(activity,"OtherPaymentDetail")
    }

    /**
     * Opens PaymentAgreementDetailFragment for every loaded agreement whose ARCHIVE_DOC_KEY equals
     * keySk. No match opens nothing, and several matches call navigate once each.
     */
    fun openAgreementDetail(keySk: String) {

        // getAppViewModel() is asserted non-null with !!, unlike the safe calls in onViewCreated.
        // Each tap starts a new agreements load.
        viewModel.getAgreements(getAppViewModel()!!.selectedIdentity.value!!).observe(viewLifecycleOwner,object : Observer<Resource<AgreementsResponse?>>{
            override fun onChanged(it: Resource<AgreementsResponse?>) {
                // isLoading only shows progress, isSuccess carries the agreements, and every
                // other state is reported as an error.
                if(it.isLoading)
                {
                    showProgress()
                }
                else if(it.isSuccess)
                {
                    hideProgress()
                    // getResults() must be non-null on success. Matching compares each agreement's
                    // ARCHIVE_DOC_KEY with keySk as strings.
                    it.data!!.getResults()!!.forEach {agreement->
                        if(agreement.ARCHIVE_DOC_KEY==keySk)
                        {
                            navigate(
                                PaymentAgreementDetailFragment(),
                                bundleOf(ParamKey.DATA.name to agreement)
                            )
                        }
                    }
                }else{
                    // Also reached for any state that is neither loading nor success.
                    hideProgress()
                    reportError(it.exception)
                }
            }

        })
    }

    /**
     * The fixed title resource for this page, whatever the payment's status.
     */
    override fun getTitleResId(): Int = R.string.page_other_payments_detail_title
}
