/*
 * Shows the detail of one deposit: a status banner with the open amount, a payment QR code,
 * totals, the itemized lines, and bank and due-date data. onViewCreated reads a ZBBPSViewList and
 * a BillingView from the fragment arguments and fills every view from them, choosing texts and
 * colours by STATUS and PYMET. updateContent only sets the deposit label from the contract type.
 * initViews wires three buttons: one downloads a PDF through the view model, one opens the payment
 * data screen, and one opens the deposit change screen. The PDF download needs storage permission,
 * and onPermissionsGranted starts it again once the permission is granted.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.viewmodel.BillingViewModel
import app.helpers.AppRater
import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import app.helpers.formatSignedAmount
import app.helpers.setBackgroundTint
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_deposit_detail.*
import java.util.Calendar

/**
 * Fragment that shows detail of one deposite
 */
class DepositDetailFragment
    : BaseContractViewModelFragment<BillingViewModel>() {

    // Automatic screen logging is off because onViewCreated ends with its own trackScreen call,
    // which carries the deposit's value, status and payment method.
    override fun shouldLogScreen() = false

    override fun createViewModel() = BillingViewModel()

    override val layoutResId: Int get() = R.layout.fragment_deposit_detail
    override val titleResId: Int get() = R.string.page_deposit_detail_title
    override fun initViewModelState() {
    }
    // Assigned in onViewCreated, so any access before that throws
    // UninitializedPropertyAccessException.
    lateinit var viewList: ZBBPSViewList
    private lateinit var billingView: BillingView

    override fun isContainerClickable() = false
    // Gas and electricity contracts get their own fixed label. Any other contract gets the generic
    // label with its TOTAL_QUANTITY_UNIT appended.
    override fun updateContent() {
        txtDeposit.text = if (contract.isGas())
            getString(R.string.page_deposit_detail_deposit_gas)
        else
        {
            if (!contract.isEl())
                getString(R.string.page_deposit_detail_deposit) + contract.TOTAL_QUANTITY_UNIT
            else
                getString(R.string.page_deposit_detail_deposit_el)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both casts are to non-null types, so a missing argument makes them throw instead of
        // leaving the field unset.
        viewList = arguments?.getSerializable(ParamKey.DATA.name) as ZBBPSViewList

        billingView = arguments?.getSerializable(ParamKey.BILLING.name) as BillingView

        txtStatus.text = getString(R.string.page_deposits_status)
        txtStatusValueTitle.text = getString(R.string.page_billing_deposit)

        // A positive open amount is shown with "Kč". Zero or a negative amount hides the value and
        // its title and shows the status icon instead.
        val openValue = ValueFormatter.parseDecimal(viewList.OBETW)
        if (openValue > 0) {
            txtStatusValue.text = "${ValueFormatter.formatCurrency(openValue)} Kč"
        } else {
            imgStatusIcon.visibility = View.VISIBLE
            txtStatusValue.visibility = View.GONE
            txtStatusValueTitle.visibility = View.GONE
        }
        btnStatusAction.visibility = View.VISIBLE
        btnStatusAction.setText(R.string.page_deposits_plan)
        btnStatusAction.tag = "Button.DepositsShowDocument"

        // BANKL may list several comma-separated codes, and only the first goes into the QR code.
        // For "0100,0800" the QR code gets "0100", while txtBankAccount below shows both codes,
        // each on its own line.
        val bankCode = billingView.BANKL!!.split(",").first()
        qrview.showQrCode(billingView.BANKN!!, bankCode, viewList.ZZVARS!!, viewList.OBETW!!)

        txtAmountUt.text = viewList.BETRW_UT.orEmpty().formatAmountCzk()
        txtAmountTotal.text = viewList.BETRW_TOT.orEmpty().formatAmountCzk()

        // Adds one item_billing row per result, with its date field hidden. A null results list
        // adds no rows, but a null ZBBPSViewListItmSet throws.
        viewList.ZBBPSViewListItmSet!!.results?.forEach {
            val view = layoutInflater.inflate(R.layout.item_billing, container, false)
            view.findViewById<TextView>(R.id.txtBillingName).text = it.TEXT
            view.findViewById<TextView>(R.id.txtBillingValue).text = it.BETRW.orEmpty().formatSignedAmount()
            view.findViewById<TextView>(R.id.txtBillingDate).visibility = View.GONE

            containerSlam.addView(view)
        }
        // For open statuses the detail text depends on the payment method. "A"/"B" show the due
        // date, "N" shows the customer's account, and "P" also retitles the payment data section.
        // A status or method not listed leaves txtDetail as it is.
        when (viewList.STATUS) {
            "P", "P+", "C", "C+" -> {
                when (billingView.PYMET) {
                    "P" -> {
                        txtDetail.text = getString(R.string.page_deposit_detail_p)
                        txtPaymentDataTitle.text = getString(R.string.page_deposit_detail_sipo_payment_data)
                    }
                    "N" -> txtDetail.text = getString(R.string.page_deposit_detail_n, billingView.BANKN_CUST, billingView.BANKL_CUST)
                    "A", "B" -> txtDetail.text = getString(R.string.page_deposit_detail_ab, ValueFormatter.formatDotDate(DateUtils2.toMillis(viewList.FAEDN)))
                }
            }
            "U" -> txtDetail.text = getString(R.string.page_deposit_detail_deposit_paid)
            "D", "D+" -> {
                dueDateContainer.visibility = View.GONE
                txtDetail.text = getString(R.string.page_deposit_detail_adb)
            }
        }

        // The change button is shown only while the due date still allows a change, as decided by
        // canChangeDeposit.
        if (canChangeDeposit(viewList)) {
            btnChangeDeposit.visibility = View.VISIBLE
        } else
            btnChangeDeposit.visibility = View.GONE

        // Colours the banner by status. The "+" variants share the accent colour and tint the
        // action button, and "U" also hides the payment data section. A status not listed keeps
        // the layout's defaults.
        when (viewList.STATUS) {
            "C" -> {
                imgStatusIcon.visibility = View.GONE
                containerStatus.setBackgroundResource(R.color.blueLight)
            }
            "D" -> {
                imgStatusIcon.visibility = View.GONE
                containerStatus.setBackgroundResource(R.color.orange_dark)
            }
            "P" -> {
                imgStatusIcon.visibility = View.GONE
                containerStatus.setBackgroundResource(R.color.colorPrimaryPermanent)
            }
            "U" -> {
                imgStatusIcon.visibility = View.VISIBLE
                containerStatus.setBackgroundResource(R.color.colorGreen)
                paymentDataContainer.visibility = View.GONE
            }
            "P+" -> {
                imgStatusIcon.visibility = View.GONE
                containerStatus.setBackgroundResource(R.color.colorAccent)
                setBackgroundTint(btnStatusAction, R.color.orangeLight)
            }
            "C+" -> {
                imgStatusIcon.visibility = View.GONE
                containerStatus.setBackgroundResource(R.color.colorAccent)
                setBackgroundTint(btnStatusAction, R.color.orangeLight)
            }
            "D+" -> {
                imgStatusIcon.visibility = View.GONE
                containerStatus.setBackgroundResource(R.color.colorAccent)
                setBackgroundTint(btnStatusAction, R.color.orangeLight)
            }

        }
        txtBankAccount.text = "${billingView.BANKN}/${billingView.BANKL!!.replace(",", "\n")}"
        if (viewList != null) {
            txtVarSymbol.text = viewList.ZZVARS
            txtAmount.text = viewList.BETRW_TOT.orEmpty().formatAmountCzk()
            txtDueDate.text = viewList.FAEDN.formatDateOrEmpty()
        }

        // Replaces the automatic screen log switched off by shouldLogScreen, sending the open
        // amount, status and payment method as parameters.
        trackScreen(bundleOf(
                "value" to viewList.OBETW,
                "status" to viewList.STATUS,
                "paymet" to billingView.PYMET
        ))
        AppRater.trackLaunch(activity, "DepositDetail")
    }

    // Compares the due date with today by calendar month and year. If the due date falls in the
    // current month, a change is allowed only before the 15th, so the 14th gives true and the 15th
    // gives false. A due date in a later month of this year, or in any later year, gives true, and
    // a past month gives false. For example, a due date next January seen in December passes the
    // year check.
    private fun canChangeDeposit(viewList: ZBBPSViewList): Boolean {
        val faedn = DateUtils2.toMillis(viewList.FAEDN)
        val now = Calendar.getInstance()
        val fadn = Calendar.getInstance().apply {
            timeInMillis = faedn
        }

        return when {
            fadn.get(Calendar.MONTH) == now.get(Calendar.MONTH) && (fadn.get(Calendar.YEAR) == now.get(Calendar.YEAR)) -> now.get(Calendar.DAY_OF_MONTH) < 15
            fadn.get(Calendar.YEAR) > now.get(Calendar.YEAR) -> true
            fadn.get(Calendar.YEAR) == now.get(Calendar.YEAR) && fadn.get(Calendar.MONTH) > now.get(Calendar.MONTH) -> true
            else -> false
        }
    }

    // Without storage permission this only requests it, and onPermissionsGranted calls this method
    // again. The observer is bound to the view lifecycle, and states other than success or error
    // leave the progress indicator showing.
    private fun downloadDocument() {
        if (fileManager.hasStoragePermission()) {
            showProgress()
            viewModel.getBillPdf(contract.contractId).observe(viewLifecycleOwner, Observer { resource ->
                when {
                    resource.isSuccess -> {
                        this.hideProgress()
                        // Assumes a successful response always carries data and CONTENT, and
                        // throws if either is null.
                        val result = resource.data!!.getData()!!
                        fileManager.openPdfFromBase64(result.FILENAME, result.CONTENT!!)
                    }
                    resource.isError -> {
                        this.hideProgress()
                        this.reportError(resource.exception)
                    }
                }
            })
        } else
            fileManager.requestStoragePermission(this)
    }

    // Resumes the download that was held up by the permission request in downloadDocument.
    override fun onPermissionsGranted() {
        downloadDocument()
    }

    // Click handlers read the lateinit fields, so they rely on onViewCreated having assigned them
    // before any tap.
    override fun initViews() {
        setClickAction(btnStatusAction) {
            downloadDocument()
        }

        setClickAction(btnPaymentData) {
            val params = bundleOf(
                    ParamKey.CONTRACT.name to contract,
                    ParamKey.BILLING.name to billingView,
                    ParamKey.DATA.name to viewList
            )
            // Gives the button the shared container transition name so that PaymentDataFragment
            // can animate from it.
            btnPaymentData.transitionName = BaseFragment.containerTransitionName
            openFragment(PaymentDataFragment(), params, btnPaymentData)
        }

        setClickAction(btnChangeDeposit) {
            // A BBP_NO_MOD value of "X" blocks the change and shows the server's message under a
            // "forbidden" title, and then BBP_NO_MOD_MSG must be non-null. Otherwise
            // ChangeDepositFragment opens with the same three arguments that PaymentDataFragment
            // gets.
            if (billingView.BBP_NO_MOD == "X")
                showMessageWithTitle(billingView.BBP_NO_MOD_MSG!!, getString(R.string.page_deposit_change_forbidden))
            else
                openFragment(ChangeDepositFragment(), bundleOf(
                        ParamKey.CONTRACT.name to contract,
                        ParamKey.BILLING.name to billingView,
                        ParamKey.DATA.name to viewList
                ), it)
        }
    }


}
