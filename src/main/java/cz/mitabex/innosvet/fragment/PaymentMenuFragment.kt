package cz.mitabex.innosvet.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.billing.DepositsFragment
import cz.mitabex.innosvet.fragment.billing.DunsFragment
import cz.mitabex.innosvet.fragment.billing.InvoicesFragment
import cz.mitabex.innosvet.fragment.billing.OtherDocumentsFragment
import cz.mitabex.innosvet.fragment.billing.OtherPaymentsFragment
import cz.mitabex.innosvet.fragment.billing.PaymentAgreementsFragment
import cz.mitabex.innosvet.fragment.billing.ReceivedPaymentsFragment
import com.google.android.material.transition.MaterialContainerTransform

class PaymentMenuFragment : BaseFragment(), IRootFragment {

    /**
     * Check the general prerequisite for further actions.
     * It checks if user has at least one commodity contract whose status is not "V".
     * If the selected contract is missing, is not a commodity contract or is not among the user's contracts,
     * the first commodity contract is selected in the view model for further use.
     * Otherwise the selection is kept.
     *
     * @return true if the user has at least one such commodity contract, otherwise shows a message and returns false
     */
    private fun ensureCommodityContractSelected(): Boolean {
        // With no navigationHost the check returns false (see the last line) without showing any
        // message.
        navigationHost?.run {
            // Only commodity contracts whose STATUS is not "V" count toward the prerequisite. A
            // null contract list counts as none.
            val commodityContracts = contracts?.filter { contract ->
                contract.isCommodity() && contract.STATUS != "V"
            }
            //if there is zero commodity contracts, block the call
            if (commodityContracts.isNullOrEmpty()) {
                showMessage(getString(R.string.page_payments_noActiveContract))
                return false
            }

            //at this point, we know that the user has at least one commodity contract
            val currentContract = selectedContract.value
            //if user has selected any contract
            if (currentContract != null) {
                //check if selected contract is commodity
                if (currentContract.isCommodity()) {
                    //without a contract list to check against, the selection is kept
                    val commodityContractsSize = contracts?.count { contract ->
                        contract.ITEM_GUID == currentContract.ITEM_GUID
                    } ?: return true
                    //if the selected contract is among the user's contracts, it's ok
                    if (commodityContractsSize != 0) return true
                }
            }
            //we know that the user has at least one commodity contract at this point, but the selectedContract
            //is null, not a commodity contract or not among the user's contracts
            //so autoselect first commodity contract
            contracts!!.firstOrNull {
                it.isCommodity()
            }.let {
                selectedContract.value = it
            }
            return true
        }
        return false
    }

    override fun getLayoutResId() = R.layout.fragment_payment

    override fun initViews() {

        // Only Deposits and Invoices require the commodity-contract check. The other entries open
        // without it.
        setClickAction(requireView().findViewById<TextView>(ViewIds.btnDeposits)) {
            if (ensureCommodityContractSelected()) openFragmentConditional(
                    DepositsFragment(),
                    true,
                    it
                )
        }

        setClickAction(requireView().findViewById<TextView>(ViewIds.btnInvoices)) {
            if (ensureCommodityContractSelected()) openFragmentConditional(
                    InvoicesFragment(),
                    true,
                    it
                )
        }

        setClickAction(requireView().findViewById<TextView>(ViewIds.btnPaymentAgreements)) {
            openFragmentConditional(
                PaymentAgreementsFragment(),
                true,
                it
            )
        }

        setClickAction(requireView().findViewById<TextView>(ViewIds.btnOtherPayments)) {
            openFragmentConditional(
                OtherPaymentsFragment(),
                true,
                it
            )
        }

        setClickAction(requireView().findViewById<TextView>(ViewIds.btnReceivedPayments)) {
            openFragmentConditional(
                ReceivedPaymentsFragment(),
                true,
                it
            )
        }

        setClickAction(requireView().findViewById<TextView>(ViewIds.btnDuns)) {
            openFragmentConditional(
                DunsFragment(),
                true,
                it
            )
        }

        setClickAction(requireView().findViewById<TextView>(ViewIds.btnOtherDocuments)) {
            // This entry opens with a shared-element transition from the tapped view instead of
            // going through openFragmentConditional.
            openFragmentSharedElement(
                OtherDocumentsFragment(),
                it
            )
        }

        setClickAction(requireView().findViewById<ImageButton>(ViewIds.btnBack)) {
            mainActivity?.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedElementEnterTransition = MaterialContainerTransform()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedElementEnterTransition = MaterialContainerTransform()

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // The entry is hidden only when the selected identity's category is "4". A null identity
        // or category keeps it visible.
        if (navigationHost?.selectedIdentity?.value?.category == "4")
            requireView().findViewById<TextView>(ViewIds.btnOtherDocuments).visibility =
                View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitleResId() = R.string.page_payments_title
}
