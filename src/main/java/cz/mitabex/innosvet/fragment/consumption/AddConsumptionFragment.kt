/*
 * Form for entering a meter reading by hand or by scanner. onViewCreated reads the readings and
 * portal from the arguments and fixes the reading date. updateContent fills in local readings and
 * shows the low-tariff row only when it applies. The continue button validates the fields, then
 * passes the values, flags and latest reading to ConfirmAddConsumptionFragment.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.consumption.ConsumptionDetails
import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_add_consumption.*

/**
 * The plain reading form. Control and invoice readings (CONTROL_READING / INVOICE_READING with the portal in ITEM)
 * are as of the portal's date, other readings as of today; the confirmation screen checks them against the latest
 * reading in VALUE.
 */
class AddConsumptionFragment : BaseContractViewModelFragment<ContractViewModel>() {

    private var meterReadings: ConsumptionDetails? = null
    private var portal: ZEvalAblPortalSetResponse.ZEvalAblPortal? = null
    // Stays 0 until onViewCreated sets it, which happens before any click can read it.
    private var dateMillis: Long = 0

    /** A comma is taken as the decimal point; text that is no number gives 0. */
    private fun parseValue(value: String) = value.replace(",", ".").toFloatOrNull() ?: 0f

    override fun getLayoutResId() = R.layout.fragment_add_consumption

    override fun getTitleResId() = R.string.page_add_consumtion_add_consuption

    override fun createViewModel() = ContractViewModel()

    override fun isContainerClickable() = false

    override fun initViewModelState() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // VALUE may be missing; for a local supply point, updateContent builds the readings
        // instead.
        meterReadings = arguments!!.getSerializable(ParamKey.VALUE.name) as ConsumptionDetails?
        portal = arguments!!.getSerializable(ParamKey.ITEM.name) as ZEvalAblPortalSetResponse.ZEvalAblPortal?
        dateMillis = if (isPortalReading()) DateUtils2.parseMillis(portal?.DATUM) else System.currentTimeMillis()
        etDate.setText(ValueFormatter.formatLongDate(dateMillis))
    }

    // An absent flag reads as false, so a plain reading needs neither flag.
    private fun isPortalReading() = arguments!!.getBoolean(ParamKey.CONTROL_READING.name) || arguments!!.getBoolean(ParamKey.INVOICE_READING.name)

    override fun updateContent() {
        // A local supply point keeps its readings on the device.
        if (meterReadings == null && contract.isLocal) meterReadings = ConsumptionDetails.forSupplyPoint(contract.localSupplyPoint!!)
        txtValueTitle.setText(if (contract.isGas()) R.string.page_add_consumption_gas_state else R.string.page_add_consumption_electricity_high_tarif)
        // Null readings hide the row, so the low tariff is asked for only on an electricity meter
        // known to have two tariffs.
        containerNT.visibility = if (contract.isEl() && meterReadings?.hasTwoTariffs() == true) View.VISIBLE else View.GONE
    }

    /** The meter scanner, for the high tariff (or gas) or the low tariff; its value comes back in onResume. */
    private fun scan(lowTariff: Boolean, view: View) =
        navigate(OcrMeterFragment(), bundleOf("isgas" to contract.isGas(), "nt" to lowTariff), view)

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only after a scan.
        takeScannedReadings(txtValue, txtValueNT)
    }

    override fun initViews() {
        btnScan.setClickAction { scan(false, it) }
        btnScanNT.setClickAction { scan(true, it) }
        btnContinue.setClickAction {
            // Checks run in order and stop at the first failure. With two tariffs, both fields
            // empty gives the combined message, and an empty low tariff alone gives its own
            // message. The high-tariff or gas field is always required.
            if (containerNT.visibility == View.VISIBLE && txtValueNT.text.isEmpty() && txtValue.text.isEmpty()) {
                showMessage(getString(R.string.page_add_consumtion_no_nt_vt))
                return@setClickAction
            }
            if (containerNT.visibility == View.VISIBLE && txtValueNT.text.isEmpty()) {
                showMessage(getString(R.string.page_add_consumtion_no_nt))
                return@setClickAction
            }
            if (txtValue.text.isEmpty()) {
                showMessage(getString(if (contract.isEl()) R.string.page_add_consumtion_novt else R.string.page_add_consumtion_no_reading))
                return@setClickAction
            }
            // DEVICE and ITEM are null for a plain reading, since no portal was passed.
            val params = bundleOf(ParamKey.CONTRACT.name to contract, ParamKey.ITEM.name to portal, ParamKey.DEVICE.name to portal?.GERAET)
            // VALUE is left out when there are no readings at all.
            meterReadings?.let { params.putSerializable(ParamKey.VALUE.name, it) }
            // parseValue turns "12,5" into 12.5 and an empty low-tariff field into 0. The third
            // and ninth flags forward the control and invoice markers; the other flags are fixed
            // for this form.
            navigate(ConfirmAddConsumptionFragment.newInstance(
                    parseValue(txtValue.text.toString()),
                    parseValue(txtValueNT.text.toString()),
                    arguments!!.getBoolean(ParamKey.CONTROL_READING.name),
                    false,
                    dateMillis,
                    true,
                    meterReadings?.getLatestReading(),
                    false,
                    arguments!!.getBoolean(ParamKey.INVOICE_READING.name),
                    false),
                    params, it)
        }
    }
}
