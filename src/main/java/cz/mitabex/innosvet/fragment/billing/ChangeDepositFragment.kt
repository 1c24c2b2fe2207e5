/*
 * Screen for a new deposit amount, with all its data coming from the arguments rather than the
 * view model. onViewCreated takes the deposit list entry and the billing view, then shows the
 * current amount and the allowed range. The continue button checks the typed amount against that
 * range before going on, passing the contract, billing view, list entry and amount.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import app.helpers.ValueFormatter
import app.helpers.formatAmountCzk
import app.helpers.setClickAction
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

/**
 * Takes the new deposit amount, within NEW_BBP_BETRW_MIN and NEW_BBP_BETRW_MAX of the billing view,
 * and opens ChangeDepositConfirmFragment with it.
 */
class ChangeDepositFragment : BaseContractViewModelFragment<BillingViewModel>() {

    private lateinit var viewList: ZBBPSViewList
    private lateinit var billingView: BillingView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both arguments are required: a missing one reaches the cast as null and throws.
        viewList = arguments?.getSerializable(ParamKey.DATA.name) as ZBBPSViewList
        billingView = arguments?.getSerializable(ParamKey.BILLING.name) as BillingView

        // BETRW_TOT must be set, or the !! throws.
        requireView().findViewById<TextView>(ViewIds.currentAmountText).text = viewList.BETRW_TOT!!.formatAmountCzk()
        requireView().findViewById<TextView>(ViewIds.limitsText).text = limitsMessage()
    }

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.continueButton).setClickAction {
            // toIntOrNull takes whole numbers only, so an empty field or "1500,50" gives null and
            // the limits message.
            val value = requireView().findViewById<EditText>(ViewIds.amountEdit).text.toString().toIntOrNull()
            // Both ends are allowed: with limits 500 and 1000, the amounts 500 and 1000 pass,
            // while 499 or 1001 shows the limits message.
            if (value == null || value < ValueFormatter.parseDecimal(billingView.NEW_BBP_BETRW_MIN) || value > ValueFormatter.parseDecimal(billingView.NEW_BBP_BETRW_MAX))
                showMessage(limitsMessage())
            else
                openFragment(ChangeDepositConfirmFragment(), bundleOf(
                        ParamKey.CONTRACT.name to contract,
                        ParamKey.BILLING.name to billingView,
                        ParamKey.DATA.name to viewList,
                        ParamKey.VALUE.name to value
                ), it)
        }
    }

    /**
     * Doubles as the validation message, so a rejected amount shows the allowed range. Both limits
     * must be non-null.
     */
    private fun limitsMessage() = getString(R.string.page_deposit_change_limits,
            billingView.NEW_BBP_BETRW_MIN!!.formatAmountCzk(), billingView.NEW_BBP_BETRW_MAX!!.formatAmountCzk())

    override fun initViewModelState() {
    }

    override fun updateContent() {
    }

    override fun createViewModel() = BillingViewModel()

    override fun isContainerClickable() = false

    override fun getLayoutResId() = R.layout.fragment_change_deposit

    override fun getTitleResId() = R.string.page_deposit_change_title
}
