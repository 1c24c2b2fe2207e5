/*
 * Shows the payment details of one billing record handed over in the fragment arguments: the bank
 * account, the variable symbol and amount from an optional list entry, and a label for the payment
 * method. The other lifecycle hooks are empty, so all views are filled once in onViewCreated,
 * after the base class has set up the view.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView

import app.viewmodel.BillingViewModel

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

import cz.mitabex.innosvet.R.id as ViewIds

import app.helpers.formatAmountCzk

class PaymentDataFragment : BaseContractViewModelFragment<BillingViewModel>() {

    override fun initViews() {
    }

    override fun createViewModel(): BillingViewModel = BillingViewModel()
    override fun isContainerClickable(): Boolean {
        return false
    }

    override fun initViewModelState() {
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_payment_data
    }

    override fun updateContent() {
    }

    override fun getTitleResId(): Int {
        return R.string.page_payment_data_title
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The BILLING argument is required: a missing entry or missing arguments make the non-null
        // cast throw. DATA may be absent.
        val billingView = arguments?.getSerializable(ParamKey.BILLING.name) as BillingView
        // Commas in BANKL become line breaks, and BANKL must not be null. For example, BANKN "123"
        // with BANKL "0100,x" shows "123/0100" on one line and "x" on the next.
        val zbbpsData = arguments?.getSerializable(ParamKey.DATA.name) as ZBBPSViewList?
        requireView().findViewById<TextView>(ViewIds.BANK_ACCOUNT).text =
                billingView.BANKN + "/" + billingView.BANKL!!.replace(",", "\n")

        // Without DATA, the variable symbol and amount views keep their layout defaults.
        if (zbbpsData != null) {
            requireView().findViewById<TextView>(ViewIds.VARIABLE_SYMBOL).text = zbbpsData.ZZVARS
            // A null BETRW_UT is turned into an empty string before it is formatted, so
            // formatAmountCzk always gets a String.
            requireView().findViewById<TextView>(ViewIds.PAYMENT_AMOUNT).text = zbbpsData.BETRW_UT.orEmpty().formatAmountCzk()
        }

        // A and B share one label, so both show the bank-transfer string. Any other PYMET value,
        // including null, leaves the payment-type view unchanged.
        when (billingView.PYMET) {
            "A", "B" -> requireView().findViewById<TextView>(
                    ViewIds.PAYMENT_TYPE).text = getString(R.string.page_billing_bank_transfer)
            "P" -> requireView().findViewById<TextView>(
                    ViewIds.PAYMENT_TYPE).text = getString(R.string.page_billing_sipo)
            "N" -> requireView().findViewById<TextView>(
                    ViewIds.PAYMENT_TYPE).text = getString(R.string.page_billing_inkaso)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
