/*
 * Shows the bank account, variable symbol and amount of the DunningData passed under
 * ParamKey.DATA, which DunDetailFragment supplies from its payment data button. All work happens
 * in onViewCreated, while initViews and initViewModelState do nothing.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.DunningDataResponse.DunningData
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.formatAmountCzk
import cz.mitabex.innosvet.R.id as ViewIds
import app.viewmodel.BillingViewModel

class DunPaymentDataFragment : BaseViewModelFragment<BillingViewModel>() {

    override fun getLayoutResId() = R.layout.fragment_dun_payment_data

    override fun getTitleResId() = R.string.page_payment_data_title

    override fun initViews() {
    }

    override fun createViewModel() = BillingViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pairs with the button passed to openFragment on the detail screen.
        sharedElementEnterTransition = MaterialContainerTransform()

        // The cast is to a non-null type and throws when the argument is missing.
        val dunningData = arguments?.getSerializable(ParamKey.DATA.name) as DunningData

        // Same formatting as the detail screen: commas in OWBANKL become line breaks.
        view.findViewById<TextView>(ViewIds.txtBankAccount).text = "${dunningData.OWBANKN}/${dunningData.OWBANKL!!.replace(",", "\n")}"
        view.findViewById<TextView>(ViewIds.txtVariableSymbol).text = dunningData.ZZVARS
        view.findViewById<TextView>(ViewIds.txtPaymentAmount).text = dunningData.ZZDUNU2.orEmpty().formatAmountCzk()
    }

    override fun initViewModelState() = Unit

}
