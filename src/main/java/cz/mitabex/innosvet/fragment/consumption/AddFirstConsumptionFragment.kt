/*
 * Collects a first meter reading for a contract (device number, multiplier, high and low tariff
 * values and a reading date) and passes them to ConfirmAddConsumptionFragment. onViewCreated reads
 * the ConsumptionDetails (VALUE) and optional portal record (ITEM) from the arguments and sets the
 * start date from the portal. updateContent then shows, hides, fills or locks fields by commodity,
 * tariff type, isMO and identity type. The continue button checks the required fields, parses
 * values with a comma decimal separator and navigates on. Soft input is switched to pan while the
 * screen is shown and back to resize in onDestroy.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import androidx.core.os.bundleOf
import at.nineyards.anyline.camera.CameraPermissionHelper
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.help.HelpFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.DateUtils2
import app.helpers.DecimalInputWatcher
import app.helpers.ValueFormatter
import app.helpers.hideKeyboard
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_add_first_consumption.*
import app.consumption.ConsumptionDetails
import app.viewmodel.ContractViewModel
import java.util.Calendar

class AddFirstConsumptionFragment : BaseContractViewModelFragment<ContractViewModel>(), DatePickerDialog.OnDateSetListener {

    /**
     * Read from the VALUE argument in onViewCreated and forwarded unchanged under the same key; it
     * is lateinit, so using it before onViewCreated throws.
     */
    private lateinit var meterReadings: ConsumptionDetails
    /**
     * Epoch millis of the reading date: taken from the portal start date, replaced by onDateSet,
     * and passed to the confirm screen.
     */
    private var dateMillis: Long = 0
    /**
     * Null when no ITEM argument was given, in which case updateContent skips the whole tariff,
     * device and multiplier block.
     */
    private var portal: ZEvalAblPortalSetResponse.ZEvalAblPortal? = null

    /**
     * Turns a comma decimal into a dot before parsing, so "12,5" gives 12.5f; null, empty or
     * unparsable text yields 0f because the exception is swallowed.
     */
    private fun parseValue(value: String?): Float {
        var parsed = 0f
        if (value!=null && value.isNotEmpty()) {
            val formattedNumber = value.replace(",", ".")
            try {
                parsed = formattedNumber.toFloat()
            } catch (e: Exception) {
            }
        }
        return parsed
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_add_first_consumption
    }

    override fun shouldLogScreen(): Boolean {
        return false
    }

    override fun getTitleResId(): Int {
        return R.string.page_addInitialReading_electricity
    }

    override fun updateContent() {
        // Gas hides the multiplier, but the portal block below can show it again when isMO is
        // true.
        if (contract.isGas()) {
            activity?.setTitle(R.string.page_addInitialReading_gas)
            txtValueTitle.setText(R.string.page_addInitialReading_gas)
            txtDeviceLabel.setText(R.string.page_contract_detail_gasID)
            etFakt.visibility = View.GONE
            txtFakt.visibility = View.GONE
        }

        portal?.run {
            // Any tariff other than "E_2T" hides the low tariff row and gives the high tariff
            // field a DONE action, so its editor listener hides the keyboard instead of moving
            // focus.
            if (TARIFART != "E_2T") {
                containerNT.visibility = View.GONE
                txtValue.imeOptions = EditorInfo.IME_ACTION_DONE
            }
            if (isMO) {
                etFakt.visibility = View.VISIBLE
                txtFakt.visibility = View.VISIBLE
                etFakt.setText("1")
            }
            // A device number from the portal is shown and locked; without one the user types it.
            if (TextUtils.isEmpty(portal?.GERAET)) {
                etDeviceNumber.isEnabled = true
            } else {
                etDeviceNumber.isEnabled = false
                etDeviceNumber.setText(portal?.GERAET)
            }
            if (TextUtils.isEmpty(portal?.ZWFAKT)) {
                etFakt.isEnabled = true
            } else {
                etFakt.isEnabled = false
                // ZWFAKT is shown with zero decimals, so "2.0" appears as "2", and the field is
                // locked.
                etFakt.setText(ValueFormatter.formatDecimal(portal!!.ZWFAKT!!.toFloat(), 0))
            }
        }
        // Runs after the portal block, so for identities that are not type three the multiplier is
        // hidden and reset to "1" even if isMO or ZWFAKT had set it.
        appViewModel?.selectedIdentity?.value?.let {
            if (!it.isTypeThree()) {
                etFakt.visibility = View.GONE
                txtFakt.visibility = View.GONE
                etFakt.setText("1")
            }
        }
    }

    override fun initViews() {

        // "done" on the high tariff field moves on to the low tariff field when it is shown
        txtValue.setOnEditorActionListener { _, _, _ ->
            if (containerNT.visibility != View.VISIBLE) {
                mainActivity?.let {
                    hideKeyboard(it)
                }
            } else {
                txtValueNT.requestFocus()
            }
            return@setOnEditorActionListener true
        }
        txtValueNT.setOnEditorActionListener { _, _, _ ->
            mainActivity?.let {
                hideKeyboard(it)
            }
            return@setOnEditorActionListener true
        }

        btnContinue.setClickAction {
            // Checks run from most to least specific: both tariffs empty, then low tariff, then
            // high tariff; with the low row hidden only the high value is required.
            if (containerNT.visibility == View.VISIBLE && txtValueNT.text.isEmpty() && txtValue.text.isEmpty()) {
                showMessage(getString(R.string.page_add_consumtion_no_nt_vt))
                return@setClickAction
            }

            if (containerNT.visibility == View.VISIBLE && txtValueNT.text.isEmpty()) {
                showMessage(getString(R.string.page_add_consumtion_no_nt))
                return@setClickAction
            }

            if (txtValue.text.isEmpty()) {
                // Electricity gets the high tariff message, any other commodity the generic one.
                if(contract.isEl()){
                    showMessage(getString(R.string.page_add_consumtion_novt))
                }else {
                    showMessage(getString(R.string.page_add_consumtion_no_reading))
                }
                return@setClickAction
            }

            val valueVT = parseValue(txtValue.text.toString())
            // Stays 0f whenever the low tariff field is empty, including when its row is hidden.
            var valueNT = 0f
            if (txtValueNT.text.isNotEmpty()) {
                valueNT = parseValue(txtValueNT.text.toString())
            }

            val params: Bundle = bundleOf(
                    ParamKey.CONTRACT.name to contract,
                    ParamKey.VALUE.name to meterReadings
            )
            // The portal record is forwarded only if this screen received one.
            if (arguments!!.containsKey(ParamKey.ITEM.name)) {
                params.putSerializable(ParamKey.ITEM.name, arguments!!.getSerializable(ParamKey.ITEM.name))
            }
            // Device number and multiplier are passed as raw text, not parsed.
            params.putString(ParamKey.DEVICE.name, etDeviceNumber.text.toString())
            params.putString(ParamKey.MULTIPLIER.name, etFakt.text.toString())

            // The flag arguments are positional; their meaning is set by
            // ConfirmAddConsumptionFragment.newInstance, so keep their order when editing.
            navigate(ConfirmAddConsumptionFragment.newInstance(
                                                valueVT,
                                                valueNT,
                                                false,
                                                false,
                                                dateMillis,
                                                true,
                                                null,
                                                false,
                                                false,
                                                true
                                                ),
                    params, it)
        }

        imgHelpDevice.setClickAction {
            navigateTo(HelpFragment(), true, it)
        }
        imgHelpDetail.setClickAction {
            // Only the detail help passes an ITEM value; the other help icons open HelpFragment
            // with no parameters.
            val params = bundleOf(
                    ParamKey.ITEM.name to 11)
            navigate(HelpFragment(), params, imgHelpDetail)
        }
        imgHelpValue.setClickAction {
            navigateTo(HelpFragment(), true, it)
        }
        imgHelpMultiplier.setClickAction {
            navigateTo(HelpFragment(), true, it)
        }
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    override fun isContainerClickable() = false

    override fun initViewModelState() {
        //don't do anything
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pan keeps the layout from resizing under the keyboard; onDestroy switches back to
        // resize.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        CameraPermissionHelper(activity)

        meterReadings = arguments!!.getSerializable(ParamKey.VALUE.name) as ConsumptionDetails
        arguments!!.getBoolean(ParamKey.CONTROL_READING.name, false)
        arguments!!.getBoolean(ParamKey.INVOICE_READING.name, false)
        // Cast to a nullable type, so a missing ITEM argument leaves portal null instead of
        // throwing.
        portal = arguments!!.getSerializable(ParamKey.ITEM.name) as ZEvalAblPortalSetResponse.ZEvalAblPortal?

        activity?.setTitle(R.string.page_addInitialReading_electricity)

        // The date field shows this start date until the user picks another one.
        dateMillis = DateUtils2.parseMillis(portal?.BEG_ABL_DATUM)

        etDate.setText(ValueFormatter.formatLongDate(dateMillis))
    }

    /**
     * Only year, month and day are set, so the time of day stays at the current time; month is the
     * picker's zero-based value, which matches Calendar.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        dateMillis = calendar.timeInMillis

        etDate.setText(ValueFormatter.formatLongDate(dateMillis))
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen passes both value fields to
        // takeScannedReadings again.
        takeScannedReadings(txtValue, txtValueNT)

        etFakt.addTextChangedListener(DecimalInputWatcher(etFakt))
    }


}
