/*
 * Shows a newly entered meter reading, split into high-tariff (VT) and low-tariff (NT) values,
 * next to the previous state, then submits it. onViewCreated sets up the layout for one of three
 * cases: a control or invoice reading, a first reading, or an ordinary reading. It also takes the
 * meter readings from the arguments, or sets needsSensorMix so they are fetched later.
 * updateContent fills in the values and reaches updateCurrentReadings, which rejects a reading
 * lower than the previous one; otherwise it runs a test submission (saveReading(true)) whose
 * warnings are shown in place. Pressing accept calls saveReading(false), which saves locally,
 * uploads a single reading, or sends a request set, and navigates on success.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.consumption.AccountGroup
import app.consumption.ConsumptionDetails
import app.consumption.ReadingEntry
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.ReadingRequest
import cz.mitabex.innosvet.api.Request.ReadingRequestSet
import cz.mitabex.innosvet.api.Request.UploadReadingRequest
import cz.mitabex.innosvet.api.Response.ReadingResponse
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse
import cz.mitabex.innosvet.api.Response.ZMeterHistorySetResponse
import cz.mitabex.innosvet.api.Response.ZPremSetResponse
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.ErrorLogger
import app.helpers.ValueFormatter
import app.helpers.tryDial as dialNumber
import app.helpers.setBackgroundTint
import app.helpers.setClickAction
import retrofit2.Response
import app.viewmodel.ContractViewModel
import java.util.TimeZone

/**
 * State comes from public fields set by newInstance plus an arguments bundle the caller attaches.
 * Subclasses can change where navigation returns (targetName) and how a successful response is
 * handled (handleReadingResult).
 */
open class ConfirmAddConsumptionFragment : BaseContractViewModelFragment<ContractViewModel>() {

    /**
     * When true, updateContent fetches the sensor mix before comparing readings; onViewCreated
     * also forces it on when the arguments carry no VALUE.
     */
    var needsSensorMix = false
    /**
     * Previous state. initialValue is shown and checked as the VT register, consumption as the NT
     * register, and value is compared against the VT+NT sum.
     */
    var readingEntry: ReadingEntry? = null
    /**
     * A positive value shows the NT row, adds NT requests to a submission, and marks a local
     * supply point as having NT.
     */
    var ntReading = 0f
    var vtReading = 0f
    /**
     * Local epoch millis; every outgoing request shifts them with withUtcOffset first.
     */
    var dateMillis = 0L
    var isAddFlow = false
    var isEstimated = false
    /**
     * These three values matter only in saveReading. When hasPrevious is set and previousVt > 0,
     * an extra earlier reading is saved locally or sent as an initial request.
     */
    private var previousNt = 0f
    private var previousVt = 0f
    private var hasPrevious = false
    var selectedMeter: ZMeterHistorySetResponse.Meter? = null
    /**
     * Comes either from the VALUE argument or from ConsumptionDetails.fromSensorMix, and is
     * forwarded to AddNewMeterFragment.
     */
    private lateinit var meterReadings: ConsumptionDetails
    /**
     * Read from the ITEM argument only for control and invoice readings. It supplies the MO flag,
     * the ZWFAKT multiplier and the I24_ABL_TYP used by submitReading.
     */
    private var portal: ZEvalAblPortalSetResponse.ZEvalAblPortal? = null
    var isControlReading = false
    var isInvoiceReading = false
    var isFirstReading = false
    /**
     * Set after a real (non-test) save, so a later updateContent does not repeat the test
     * submission or overwrite the screen.
     */
    private var isSubmitted: Boolean = false

    override fun getTitleResId(): Int {
        return R.string.page_add_consumtion_add_consuption
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_confirm_add_consumption
    }

    override fun isContainerClickable(): Boolean {
        return false
    }

    override fun initViewModelState() {
    }

    override fun initViews() {
        requireView().findViewById<Button>(R.id.button_back)
                .setClickAction {
                    mainActivity?.onBackPressed()
                }

        // Real submission. updateCurrentReadings triggers the test variant with true.
        requireView().findViewById<Button>(R.id.btnAccept)
                .setClickAction {
                    saveReading(false)
                }

        requireView().findViewById<Button>(R.id.btnNew)
                .setClickAction {
                    // The portal flag wins; the selected identity's isTypeThree is the fallback,
                    // and mo stays null when neither exists.
                    val data = navigationHost?.selectedIdentity?.value as AccountGroup?
                    val mo: Boolean? = portal?.isMO ?: data?.isTypeThree()
                    // ITEM tells the new-meter screen whether an NT register exists, e.g.
                    // ntReading 0f gives false.
                    val args = bundleOf(ParamKey.ITEM.name to (ntReading > 0),
                            ParamKey.VALUE.name to meterReadings,
                            "VT" to vtReading,
                            "NT" to ntReading,
                            ParamKey.MO.name to mo)
                    if (selectedMeter != null)
                        args.putSerializable(ParamKey.DATA.name, selectedMeter)
                    if (portal != null) {
                        args.putString(ParamKey.MULTIPLIER.name, portal!!.ZWFAKT)
                    }
                    openFragment(AddNewMeterFragment(), args, it)
                }

        // Dials a fixed support number.
        requireView().findViewById<Button>(R.id.btnContact)
                .setClickAction {
                    dialNumber("555010199")
                }
    }

    override fun updateContent() {
        // After a real submission the screen keeps its final state instead of rerunning the
        // checks.
        if (isSubmitted) {
            return
        }
        requireView().findViewById<TextView>(R.id.txtNew).text = "${ValueFormatter.formatCurrency(vtReading)} $unitLabel"
        requireView().findViewById<TextView>(R.id.txtNewNT).text = "${ValueFormatter.formatCurrency(ntReading)} $unitLabel"

        // Electricity gets its own button labels; other commodities hide the VT label because only
        // one register applies.
        if (contract.isEl()) {
            requireView().findViewById<Button>(R.id.button_meter_pretacenni).setText(R.string.page_add_consumption_elektromer_pretocen)
            requireView().findViewById<Button>(R.id.btnNew).setText(R.string.page_add_consumption_novy_elektromer)
        } else {
            requireView().findViewById<TextView>(R.id.txtVTLabel).visibility = View.GONE
        }

        // The current readings must exist before updateCurrentReadings compares against them, so a
        // fetch happens first when needed.
        if (needsSensorMix) {
            loadSensorMix()
        } else {
            updateCurrentReadings()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Control and invoice readings show no comparison. The current and consumption blocks are
        // hidden, accept becomes a send button, and the device number is prefilled from the DEVICE
        // argument.
        if (isControlReading || isInvoiceReading) {
            requireView().findViewById<LinearLayout>(R.id.container_current).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.container_consumption).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_consumption).text = ""
            requireView().findViewById<TextView>(R.id.text_consumption_unit).text = ""
            requireView().findViewById<Button>(R.id.btnAccept).setText(R.string.page_add_consumtion_send)
            requireView().findViewById<TextView>(R.id.txtNew).gravity = Gravity.CENTER
            requireView().findViewById<TextView>(R.id.txtNewNT).gravity = Gravity.CENTER

            requireView().findViewById<TextView>(R.id.text_control_reading).text = resources
                    .getString(R.string.page_add_consumption_ke_dni, ValueFormatter.formatLongDate(dateMillis))

            // portal is loaded only on this path, and the non-first branch of submitReading
            // dereferences it.
            portal = arguments!!.getSerializable(ParamKey.ITEM.name) as ZEvalAblPortalSetResponse.ZEvalAblPortal?

            activity?.setTitle(if (isControlReading) "Kontrolní odečet" else "Fakturační odečet")

            requireView().findViewById<EditText>(R.id.etDeviceNumber).setText(arguments!!.getString(ParamKey.DEVICE.name))
        } else if (isFirstReading) {
            requireView().findViewById<LinearLayout>(R.id.container_current).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.container_consumption).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_consumption).text = ""
            requireView().findViewById<TextView>(R.id.text_consumption_unit).text = ""
            requireView().findViewById<Button>(R.id.btnAccept).setText(R.string.page_add_consumtion_send)
            requireView().findViewById<TextView>(R.id.txtNew).gravity = Gravity.CENTER
            requireView().findViewById<TextView>(R.id.txtNewNT).gravity = Gravity.CENTER
            requireView().findViewById<TextView>(R.id.text_control_reading).visibility = View.GONE
            activity?.setTitle("Počáteční stav")
        } else {

            requireView().findViewById<TextView>(R.id.text_control_reading).text = resources
                    .getString(R.string.page_add_consumption_ke_dni, ValueFormatter.formatLongDate(dateMillis))
        }
        // The NT row appears only for a positive NT value.
        requireView().findViewById<LinearLayout>(R.id.lnNT).visibility = if (ntReading > 0) View.VISIBLE else View.GONE
        // Readings passed in are used directly; without them the sensor mix is fetched from
        // updateContent.
        if (arguments!!.containsKey(ParamKey.VALUE.name)) {
            meterReadings = arguments!!.getSerializable(ParamKey.VALUE.name) as ConsumptionDetails
        } else
            needsSensorMix = true

        // The screen event records the entered VT, NT and date.
        trackScreen(bundleOf("vt" to vtReading, "nt" to ntReading, "date" to dateMillis))
    }

    override fun shouldLogScreen(): Boolean {
        return false
    }

    /**
     * Observes the sensor-mix request for the contract. On success it rebuilds meterReadings
     * stamped with the current time and reruns updateCurrentReadings. showReadingError also calls
     * this after a 401 response.
     */
    private fun loadSensorMix() {
        navigationHost?.getSensorMix(contract.contractId)?.observe(viewLifecycleOwner, Observer {
            if (it.isLoading) {
                showProgress()
            } else if (it.isSuccess) {
                meterReadings = ConsumptionDetails.fromSensorMix(it.data!!, System.currentTimeMillis())
                updateCurrentReadings()
                hideProgress()
            } else {
                hideProgress()
                reportError(it.exception)
            }
        })
    }

    /**
     * Shows the previous state and blocks readings that went down. Example: previous initialValue
     * 1000, consumption 500, value 1500; entered VT 1200 and NT 400 give a sum of 1600 ≥ 1500 and
     * VT ≥ 1000, but NT 400 < 500, so the reading is flagged. A flagged reading hides accept and
     * the date line, shows the contact button for non-local contracts, and cancels the server
     * check.
     */
    private fun updateCurrentReadings() {

        // Estimated readings skip both the lower-value check and the test submission.
        var updateWithServer = !isEstimated
        if (readingEntry != null) {
            requireView().findViewById<TextView>(R.id.txtCurrent).text = "${ValueFormatter.formatCurrency(readingEntry!!.initialValue)} $unitLabel"
            requireView().findViewById<TextView>(R.id.txtCurrentNT).text = "${ValueFormatter.formatCurrency(readingEntry!!.consumption)} $unitLabel"

            if (isAddFlow && !isEstimated) {
                val value = vtReading + ntReading
                // Any one of the three comparisons failing is enough to flag the reading.
                if (value < readingEntry!!.value || vtReading < readingEntry!!.initialValue || ntReading < readingEntry!!.consumption) {
                    // For status "V" only a message is shown. Otherwise loadPremSet may reveal the
                    // new-meter button, and the text depends on the commodity.
                    if (contract.STATUS == "V") {
                        requireView().findViewById<TextView>(R.id.txtTitle).setText(R.string.page_add_consumption_zadany_stav_je_nizsi_inactive)
                    } else {
                        loadPremSet()
                        requireView().findViewById<TextView>(R.id.txtTitle)
                                .setText(if (contract.isEl()) R.string.page_add_consumption_zadany_stav_je_nizsi else R.string.page_add_consumption_zadany_stav_je_nizsi_gas)
                    }
                    if (!contract.isLocal)
                        requireView().findViewById<Button>(R.id.btnContact).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnAccept).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.text_control_reading).visibility = View.GONE
                    updateWithServer = false
                }
            }
        } else {
            // Without a previous entry both registers show zero and no comparison is made.
            requireView().findViewById<TextView>(R.id.txtCurrent).text = "0 $unitLabel"
            requireView().findViewById<TextView>(R.id.txtCurrentNT).text = "0 $unitLabel"
        }

        // A non-local contract that passed the checks gets a test submission, which reveals the
        // content once it answers. Local or flagged cases reveal it immediately.
        if (!contract.isLocal && updateWithServer) {
            saveReading(true)
        } else {
            requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Looks for the premise matching the contract's SPARTE and contract id, and passes it to
     * loadMeterHistory. When none matches, null is passed and no meter is selected.
     */
    private fun loadPremSet() {
        viewModel.getPremises(contract)
                .observe(viewLifecycleOwner, Observer {
                    if (it.isSuccess) {
                        for (meter in it.data?.getResults()
                                ?: emptyList<ZPremSetResponse.PremSet>()) {
                            if (meter.SPARTE == contract.SPARTE && meter.VERTRAG == contract.contractId) {
                                loadMeterHistory(meter)
                                return@Observer
                            }
                        }
                        loadMeterHistory(null)
                    }
                })
    }

    private fun loadMeterHistory(premSet: ZPremSetResponse.PremSet?) {
        if (premSet == null)
            return
        viewModel.getMeterHistory(contract)
                .observe(viewLifecycleOwner, Observer {
                    if (it.isSuccess) {
                        // Sorting by BIS descending makes the first ANLAGE match the most recent
                        // meter of that installation. It becomes selectedMeter and unhides the
                        // new-meter button.
                        for (meter in it.data?.getResults()?.sortedByDescending { nt -> nt.BIS }
                                ?: emptyList()) {
                            if (meter.ANLAGE == premSet.ANLAGE) {
                                selectedMeter = meter
                                requireView().findViewById<Button>(R.id.btnNew).visibility = View.VISIBLE
                                return@Observer
                            }
                        }
                    }
                })
    }

    /**
     * Picks one of three routes. A local contract overwrites that day's Reading, saves an optional
     * earlier reading, updates the NT flag and navigates. Control, invoice and first readings go
     * through submitReading. All others go through sendReadings, with an empty register type for
     * gas and "VT" otherwise.
     */
    fun saveReading(ignoreError: Boolean) {
        if (contract.isLocal) {
            val reading = Reading.getForDay(contract.localSupplyPoint, dateMillis)
            reading.value = vtReading
            reading.valueNT = ntReading
            reading.date = dateMillis

            if (hasPrevious && previousVt > 0) {
                val prev = Reading(contract.localSupplyPoint)
                prev.value = previousVt
                prev.valueNT = previousNt
                // The earlier reading is dated one millisecond before the new one, so it sorts
                // directly ahead of it.
                prev.date = reading.date - 1
                prev.save()
            }
            reading.save()
            contract.localSupplyPoint!!.isHasNT = ntReading > 0
            contract.localSupplyPoint!!.save()

            val targetFragment = if (isAddFlow) targetName() else EditReadingFragment::class.java.simpleName
            openFragmentTransition(ConsumptionAddedFragment(), bundleOf(ParamKey.CONTRACT.name to contract,
                    ParamKey.TARGET.name to targetFragment))
        } else if (isControlReading || isInvoiceReading || isFirstReading)
            submitReading(ignoreError)
        else
            sendReadings(if (contract.isGas()) "" else "VT", hasPrevious && previousVt > 0, ignoreError, isControlReading)

        // Only a real submission locks the screen; a test run leaves updateContent free to run
        // again.
        if (!ignoreError)
            isSubmitted = true
    }

    /**
     * Builds the set in this order: the main request; then, when hasPrev, initial requests for
     * readingType and, with NT present, for NT; finally the main NT request. Example: gas with no
     * NT and no previous value sends one request with an empty type.
     */
    private fun sendReadings(readingType: String, hasPrev: Boolean, ignoreError: Boolean, dispDistrib: Boolean) {
        val mainRequest = buildReadingRequest(readingType, ignoreError, false, dispDistrib)
        val set = ReadingRequestSet(mainRequest)
        if (hasPrev) {
            set.addReadingRequest(buildReadingRequest(readingType, ignoreError, true, dispDistrib))
            if (ntReading > 0)
                set.addReadingRequest(buildReadingRequest("NT", ignoreError, true, dispDistrib))
        }
        if (ntReading > 0)
            set.addReadingRequest(buildReadingRequest("NT", ignoreError, false, dispDistrib))

        viewModel.submitReadings(set)
                .observe(viewLifecycleOwner, Observer {
                    if (it.isLoading) {
                        showProgress()
                    } else if (it.isSuccess) {
                        requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
                        hideProgress()
                        if (it.data!!.isSuccessful) {
                            handleReadingResult(it.data, ignoreError, dispDistrib)
                        } else {
                            showReadingError(it.data, ignoreError)
                        }
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
                        hideProgress()
                        reportError(it.exception)
                        showReadingError(it.data, ignoreError)
                    }
                })
    }

    /**
     * The register value is chosen by type: "VT" or empty (gas) sends vtReading, anything else
     * ntReading. toLong truncates the float, so 1234.9f is sent as "1234". TEST carries
     * ignoreError, which marks test runs.
     */
    private fun buildReadingRequest(readingType: String, ignoreError: Boolean, isInit: Boolean, dispDistrib: Boolean): ReadingRequest {
        val req = ReadingRequest(contract.contractId, withUtcOffset(dateMillis), true)
        req.setDISP_DISTRIB(dispDistrib)
        req.setTEST(ignoreError)
        if (readingType == "VT" || readingType.isEmpty())
            req.setZWSTAND(vtReading.toLong().toString())
        else
            req.setZWSTAND(ntReading.toLong().toString())
        req.setZWART(readingType)

        // Contracts with status "V" also set the activation flag.
        if (contract.STATUS == "V")
            req.setACTIVATION(true)

        return req
    }

    private fun submitReading(ignoreError: Boolean) {
        // A visible, editable meter number field must not be left empty
        if (requireView().findViewById<RelativeLayout>(R.id.rlDeviceNumber).visibility == View.VISIBLE
                && requireView().findViewById<EditText>(R.id.etDeviceNumber).isEnabled
                && requireView().findViewById<EditText>(R.id.etDeviceNumber).text.isEmpty()) {
            if (contract.isEl())
                showError(getString(R.string.page_addReading_emptyMeterNum_electricity))
            else
                showError(getString(R.string.page_addReading_emptyMeterNum_gas))
            return
        }

        // Only a test run sets TEST and CALLER.
        val reading = UploadReadingRequest()
        if (ignoreError) {
            reading.TEST = "X"
            reading.CALLER = "APK"
        }
        // The shifted millis are wrapped, e.g. 5000 becomes "/Date(5000)/".
        reading.ADAT = "/Date(%s)/".format(withUtcOffset(dateMillis))
        reading.VERTRAG = contract.CONTRACT_ID
        reading.ZWSTAND = vtReading.toLong().toString()

        if (ntReading > 0)
            reading.ZWSTAND_NT = ntReading.toLong().toString()

        // A first reading takes the device and multiplier from the arguments with a fixed reading
        // type. The others use the editable device field and the portal's values.
        if (isFirstReading) {
            reading.GERAET = arguments!!.getString(ParamKey.DEVICE.name)
            reading.ZWFAKT = arguments!!.getString(ParamKey.MULTIPLIER.name)
            reading.I24_ABL_TYP = "BEGABL"
        } else {
            reading.GERAET = requireView().findViewById<EditText>(R.id.etDeviceNumber).text.toString()
            reading.I24_ABL_TYP = portal!!.I24_ABL_TYP
            reading.ZWFAKT = portal!!.ZWFAKT
        }

        viewModel.uploadReading(reading)
                .observe(viewLifecycleOwner, Observer {
                    if (it.isLoading) {
                        showProgress()
                    } else if (it.isSuccess) {
                        requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
                        hideProgress()
                        if (it.data!!.isSuccessful) {
                            // This path always passes true as handleReadingResult's third
                            // parameter.
                            handleReadingResult(it.data, ignoreError, true)
                        } else {
                            showReadingError(it.data, ignoreError)
                        }
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
                        hideProgress()
                        reportError(it.exception)
                        showReadingError(it.data, ignoreError)
                    }
                })
    }

    /**
     * Adds the default zone's offset at that instant, DST included. In a zone one hour ahead, 0
     * becomes 3600000, so a receiver reading the value as UTC sees the local wall-clock time.
     */
    private fun withUtcOffset(millis: Long): Long {
        val offSet = TimeZone.getDefault().getOffset(millis)
        println("UTC offset: $offSet")
        return millis + offSet
    }

    /**
     * Screen that ConsumptionAddedFragment returns to in the add flow; the first-reading flow
     * returns to AddFirstConsumptionFragment.
     */
    open fun targetName(): String {
        return if (!isFirstReading) AddConsumptionFragment::class.java.simpleName else AddFirstConsumptionFragment::class.java.simpleName
    }

    @SuppressLint("RestrictedApi")
    fun showReadingError(result: Response<ReadingResponse>?, ignoreError: Boolean) {
        if (result?.code() == 401) {
            loadSensorMix()
        } else {
            if (ignoreError) {
                try {
                    val response = ErrorLogger.parseError(result!!.errorBody()!!.string(), result.code())
                    var error = response?.errorMessage
                    if (TextUtils.isEmpty(error))
                        error = getString(R.string.error_io)

                    requireView().findViewById<TextView>(R.id.txtTitle).setText(error)
                    requireView().findViewById<Button>(R.id.btnAccept).isEnabled = false
                    requireView().findViewById<Button>(R.id.btnAccept).setBackgroundTint(R.color.colorGrey)
                    requireView().findViewById<TextView>(R.id.text_control_reading).visibility = View.GONE
                } catch (e: Exception) {
                    requireView().findViewById<TextView>(R.id.txtTitle).setText(getString(R.string.error_io))
                    reportError(e)
                }
            } else {
                var error: String? = null
                if (result != null) {
                    val response = ErrorLogger.parseError(result.errorBody()?.string().orEmpty(), result.code())
                    error = response?.errorMessage
                } else {
                    error = getString(R.string.error_io)
                }
                openFragmentTransition(ConsumptionErrorFragment(), bundleOf(ParamKey.VALUE.name to error))
            }
        }
    }

    /**
     * A test run only replaces the title with a non-empty server warning, and accept stays usable.
     * A real run opens the confirmation screen, returning to targetName in the add flow or to
     * EditReadingFragment otherwise.
     */
    open fun handleReadingResult(result: Response<ReadingResponse>?, ignoreError: Boolean, isControlReading: Boolean) {
        if (ignoreError) {
            if (!TextUtils.isEmpty(result!!.body()!!.getWarning())) {
                requireView().findViewById<TextView>(R.id.txtTitle).setText(result.body()!!.getWarning())
                requireView().findViewById<TextView>(R.id.text_control_reading).visibility = View.GONE
            }
        } else {
            val targetFragment = if (isAddFlow) targetName() else EditReadingFragment::class.java.simpleName
            openFragmentTransition(ConsumptionAddedFragment(), bundleOf(ParamKey.CONTRACT.name to contract,
                    ParamKey.TARGET.name to targetFragment))
        }
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    companion object {
        /**
         * Every flag and value is assigned as a field. The caller still has to attach the
         * arguments bundle, which onViewCreated reads with arguments!!.
         */
        fun newInstance(vt: Float, nt: Float, isControlReading: Boolean, needsSensorMix: Boolean, date: Long,
                        isAddFlow: Boolean, reading: ReadingEntry?, isEstimated: Boolean, isInvoiceReading: Boolean, isFirstReading: Boolean): ConfirmAddConsumptionFragment {
            val fragment = ConfirmAddConsumptionFragment()
            fragment.ntReading = nt
            fragment.vtReading = vt
            fragment.isControlReading = isControlReading
            // All values are set directly on the instance rather than through arguments.
            fragment.needsSensorMix = needsSensorMix
            fragment.dateMillis = date
            fragment.isAddFlow = isAddFlow
            fragment.readingEntry = reading
            fragment.isEstimated = isEstimated
            fragment.isFirstReading = isFirstReading
            fragment.isInvoiceReading = isInvoiceReading
            return fragment
        }
    }
}
