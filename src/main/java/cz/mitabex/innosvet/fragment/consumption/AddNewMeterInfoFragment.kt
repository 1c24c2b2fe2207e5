/*
 * Shows an information page about a new meter, with gas or electricity text loaded as HTML. Back
 * simply goes back; confirm marks the app view model busy and returns to
 * ConfirmAddConsumptionFragment in the back stack. App caches are cleared each time the view is
 * created.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.text.Html
import android.view.View
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_add_meter_info.*
import app.viewmodel.BillingViewModel

class AddNewMeterInfoFragment : BaseContractViewModelFragment<BillingViewModel>() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_add_meter_info
    }

    override fun getTitleResId(): Int {
        return R.string.page_newmeter_title_el
    }

    /**
     * The default title is the electricity one, so gas replaces it here at runtime.
     */
    override fun updateContent() {
        if (contract.isGas()) {
            mainActivity?.setTitle(R.string.page_newmeter_title)
            txtInfo.setText(Html.fromHtml(getString(R.string.page_newmeter_info_gas)))
        } else {
            txtInfo.setText(Html.fromHtml(getString(R.string.page_newmeter_info_el)))
        }
    }

    override fun initViews() {
        btnBack.setClickAction {
            activity?.onBackPressed()
        }
        btnConfirm.setClickAction {
            // Busy is set before leaving, so the app view model already carries the flag when
            // ConfirmAddConsumptionFragment is shown again.
            appViewModel?.busy = true
            navigator?.navigateBackTo(ConfirmAddConsumptionFragment::class.java.simpleName)
        }
    }

    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    override fun isContainerClickable() = false

    override fun initViewModelState() {
        //do nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called on every view creation, including when the fragment's view is rebuilt after
        // returning to it.
        appViewModel?.clearCaches()
    }

}
