/*
 * Shows a confirmation step for a new deposit amount. It reads the amount, a ZBBPSViewList and a
 * BillingView from the fragment arguments, then shows the amount in CZK and the validity date
 * taken from NEW_BBP_DATUM. Confirming sends the same data and the contract to
 * BillingViewModel.getUploadToken and observes the result. On success it clears the deposit id and
 * forwards everything to DepositChangedFragment; on failure it reports the exception.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R.id as ViewIds
import app.helpers.setClickAction
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

class ChangeDepositConfirmFragment : BaseContractViewModelFragment<BillingViewModel>() {

    /**
     * Becomes null when the fragment has no arguments, and the amount text is then built from the
     * string null.
     */
    private var value: Int? = 0
    private lateinit var viewList: ZBBPSViewList
    private lateinit var billingView: BillingView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getInt yields 0 when arguments exist but hold no amount.
        value = arguments?.getInt(ParamKey.VALUE.name)
        // These casts target non-null types, so they throw if arguments are null or an entry is
        // missing.
        viewList = arguments?.getSerializable(ParamKey.DATA.name) as ZBBPSViewList
        billingView = arguments?.getSerializable(ParamKey.BILLING.name) as BillingView

        requireView().findViewById<TextView>(ViewIds.amountText).text = value.toString().formatAmountCzk()
        requireView().findViewById<TextView>(ViewIds.validFromText).text = getString(R.string.page_deposit_change_valid_from, billingView.NEW_BBP_DATUM.formatDateOrEmpty())
    }

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.backButton).setClickAction {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(ViewIds.confirmButton).setClickAction {
            // The amount is sent as its decimal string, so 1500 becomes "1500".
            viewModel.getUploadToken(value.toString(), viewList, billingView, getContract()).observe(viewLifecycleOwner, Observer {

                when {
                    it.isLoading -> showProgress()
                    it.isSuccess -> {
                        hideProgress()
                        viewModel.setDepositId("")
                        // Forwards the objects this fragment received, plus the contract, so the
                        // next screen shows the confirmed amount.
                        val bundle = bundleOf(ParamKey.CONTRACT.name to getContract(), ParamKey.BILLING.name to billingView, ParamKey.DATA.name to viewList, ParamKey.VALUE.name to value)
                        navigate(DepositChangedFragment(), bundle, false)
                    }
                    else -> {
                        hideProgress()
                        reportError(it.exception)
                    }
                }
            })
        }
    }

    override fun initViewModelState() {
    }

    override fun updateContent() {
    }

    override fun createViewModel() = BillingViewModel()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isContainerClickable(): Boolean {
        return false
    }

    override fun getLayoutResId() = R.layout.fragment_change_deposit_cofirm

    override fun getTitleResId() = R.string.page_deposit_change_title
}
