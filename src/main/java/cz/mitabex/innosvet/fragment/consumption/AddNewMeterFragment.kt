/*
 * Form for reporting a meter exchange. onViewCreated fills the states and the low-tariff and
 * multiplier rows from the arguments, and updateContent swaps the title and labels for gas. The
 * continue button builds a NewMeterRequest and sends it through the view model's addMeter. The
 * returned LiveData then drives the screen: progress while loading, AddNewMeterInfoFragment on an
 * HTTP success, the server's error message on an HTTP error, and reportError when the call itself
 * fails.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.helpers.ErrorLogger
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.NewMeterRequest
import cz.mitabex.innosvet.api.Response.ZMeterHistorySetResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_add_new_meter.*

/**
 * Reports a new meter in place of the one in DATA (multiplier MULTIPLIER). The state entered on the confirmation
 * screen (VT, NT) is the new meter's first state; the low tariff is asked for when ITEM says one is in use, the
 * multiplier for MO. AddNewMeterInfoFragment follows.
 */
class AddNewMeterFragment : BaseContractViewModelFragment<ContractViewModel>() {

    override fun getLayoutResId() = R.layout.fragment_add_new_meter

    override fun getTitleResId() = R.string.page_newmeter_title_el

    override fun createViewModel() = ContractViewModel()

    override fun isContainerClickable() = false

    override fun initViewModelState() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getFloat gives 0 for a missing VT or NT, and toLong drops the fraction, so 123.7 shows
        // as 123.
        txtValue.setText(arguments!!.getFloat("VT").toLong().toString())
        txtValueNT.setText(arguments!!.getFloat("NT").toLong().toString())
        containerNT.visibility = if (arguments!!.getBoolean(ParamKey.ITEM.name)) View.VISIBLE else View.GONE
        containerFakt.visibility = if (arguments!!.getBoolean(ParamKey.MO.name)) View.VISIBLE else View.GONE
        // Without a passed multiplier, the field starts at 1.
        etFakt.setText(arguments!!.getString(ParamKey.MULTIPLIER.name) ?: "1")
    }

    override fun updateContent() {
        // Only gas changes anything; electricity keeps the title from getTitleResId.
        if (contract.isGas()) {
            mainActivity?.setTitle(R.string.page_newmeter_title)
            txtDeviceLabel.setText(R.string.page_contract_detail_gasID)
            txtValueTitle.setText(R.string.page_add_consumption_gas_state)
        }
    }

    override fun initViews() {
        btnContinue.setClickAction {
            // The meter number is checked before the state, so only the first missing field is
            // reported.
            if (etDeviceNumber.text.isEmpty()) {
                showMessage(getString(if (contract.isEl()) R.string.page_addReading_emptyMeterNum_electricity else R.string.page_addReading_emptyMeterNum_gas))
                return@setClickAction
            }
            if (txtValue.text.isEmpty()) {
                showMessage(getString(R.string.page_add_consumtion_no_reading))
                return@setClickAction
            }
            // The old meter's final state is not asked for; a low tariff of 0 is sent as none.
            val request = NewMeterRequest(contract.CONTRACT_ID, null, null, txtValue.text.toString().replace(",", "."),
                    txtValueNT.text.toString().replace(",", "."), System.currentTimeMillis())
            // Without a DATA argument, the old meter id is sent as null.
            request.setGERAET_AUS((arguments!!.getSerializable(ParamKey.DATA.name) as ZMeterHistorySetResponse.Meter?)?.METER_ID)
            request.setGERAET_EIN(etDeviceNumber.text.toString())
            // The old multiplier is the one passed in, while the field holds the new meter's.
            request.setZWFAKT_AUS(arguments!!.getString(ParamKey.MULTIPLIER.name))
            request.setZWFAKT_EIN(etFakt.text.toString())
            // Each click sends a new request and adds a new observer, tied to the view's
            // lifecycle.
            viewModel.addMeter(request).observe(viewLifecycleOwner, Observer {
                if (it.isLoading) {
                    showProgress()
                } else if (it.isSuccess) {
                    hideProgress()
                    val result = it.data!!
                    // addMeter yields a Response, so even when the call succeeds, the HTTP status
                    // still has to be checked.
                    if (result.isSuccessful) {
                        openFragment(AddNewMeterInfoFragment(), bundleOf(ParamKey.CONTRACT.name to contract), btnContinue)
                    } else {
                        // When parseError gives no message, the generic error_io text is shown.
                        showMessage(ErrorLogger.parseError(result.errorBody()?.string().orEmpty(), result.code())?.errorMessage
                                ?: getString(R.string.error_io))
                    }
                } else {
                    hideProgress()
                    reportError(it.exception)
                }
            })
        }
    }
}
