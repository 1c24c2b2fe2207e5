/*
 * Specializes the base confirm-and-add reading screen for confirming a reading on the portal.
 * onViewCreated reads the portal entry from the arguments and sets the title, the button labels
 * and which views are visible. updateContent fills the device number section and adjusts its texts
 * by sensor state and commodity. handleReadingResult hides the warning views after an ignoreError
 * pass that returns no warning. newInstance only copies the readings and flags into inherited
 * fields, so the caller attaches the arguments separately.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ReadingResponse
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse
import cz.mitabex.innosvet.util.ParamKey
import retrofit2.Response
import cz.mitabex.innosvet.R.id as ViewIds
import app.consumption.ReadingEntry
import app.helpers.ValueFormatter
import app.helpers.setClickAction

/**
 * Fragment for confirmation of readings on portal
 */

class ConfirmConsumptionFragment : ConfirmAddConsumptionFragment() {

    /**
     * Portal entry read from the ParamKey.ITEM argument. When it is null or has no GERAET, the device
     * number stays editable.
     */
    private var portal: ZEvalAblPortalSetResponse.ZEvalAblPortal? = null

    /** The control and invoice readings start on the reading-type screen, which the done screen returns to. */
    override fun targetName(): String {
        return AddConsumptionHubFragment::class.java.simpleName
    }

    /**
     * Runs the base handling first, then acts only on ignoreError passes; TextUtils.isEmpty treats
     * a null warning and an empty one alike, so either hides both the warning title and the
     * warning text.
     */
    override fun handleReadingResult(result: Response<ReadingResponse>?, ignoreError: Boolean, isControlReading: Boolean) {
        super.handleReadingResult(result, ignoreError, isControlReading)
        // Only trial passes get this check. A trial result must carry data, or the !! throws.
        if (ignoreError) {
            // hide the warning views when the reading has no warning
            if (TextUtils.isEmpty(result!!.body()!!.getWarning())) {
                requireView().findViewById<TextView>(ViewIds.txtWarningTitle).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.txtWarning).visibility = View.GONE
            }
        }
    }

    /**
     * After the base views are set up, a tap on the info image opens DeviceInfoFragment, with the
     * image passed as the shared element for the transition.
     */
    override fun initViews() {
        super.initViews()

        val questionImageView = requireView().findViewById<ImageView>(ViewIds.imgDeviceInfo)
        questionImageView.setClickAction { openFragmentSharedElement(DeviceInfoFragment(), questionImageView) }

    }

    override fun updateContent() {
        super.updateContent()
        // SENZOR_ACTIVE must be non-null or the !! throws. Without an active sensor, the info
        // label shows the control-reading text and the contact button is hidden, although
        // onViewCreated makes it visible.
        if (!contract.SENZOR_ACTIVE!!) {
            requireView().findViewById<TextView>(ViewIds.txtConsumptionInfo).setText(R.string.page_confirmControlReading_infoLabel)
            val btn = requireView().findViewById<Button>(ViewIds.btnContact)
            btn.visibility = View.GONE
        }

        // device number section visible
        requireView().findViewById<RelativeLayout>(ViewIds.rlDeviceNumber).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.txtDeviceNumberLabel).visibility = View.VISIBLE

        // A missing portal and an empty GERAET both count as empty, so the user types the device
        // number. Otherwise the field is locked and prefilled with GERAET, so that value cannot be
        // changed here.
        if (TextUtils.isEmpty(portal?.GERAET)) {
            requireView().findViewById<EditText>(ViewIds.etDeviceNumber).isEnabled = true
        } else {
            val deviceNumberEditText = requireView().findViewById<EditText>(ViewIds.etDeviceNumber)
            deviceNumberEditText.isEnabled = false
            deviceNumberEditText.setText(portal?.GERAET)
        }

        // Only the label wording depends on the commodity: gas contracts get the gas ID text, and
        // all others get the generic ID text.
        if (contract.isGas()) {
            requireView().findViewById<TextView>(ViewIds.txtDeviceNumberLabel).setText(R.string.page_contract_detail_gasID)
        } else {
            requireView().findViewById<TextView>(ViewIds.txtDeviceNumberLabel).setText(R.string.page_contract_detail_id)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are required (!!) even though newInstance sets none, so the caller must attach
        // them, with ParamKey.ITEM when a portal entry exists.
        portal = arguments!!.getSerializable(ParamKey.ITEM.name) as ZEvalAblPortalSetResponse.ZEvalAblPortal?

        requireView().findViewById<TextView>(ViewIds.txtConsumptionTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.txtConsumptionSubtitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.txtConsumptionInfo).visibility = View.VISIBLE

        // The title is a fixed text followed by the reading date, formatted from the dateMillis
        // that newInstance sets.
        requireView().findViewById<TextView>(ViewIds.txtConsumptionTitle).text = "Souhlasím s použitím stavu\nk " + ValueFormatter.formatDotDate(dateMillis)

        // The confirm button is relabelled as accept, and back is removed, so accept and contact
        // are the only actions offered.
        requireView().findViewById<Button>(ViewIds.btnConfirm).setText(R.string.common_button_accept)
        requireView().findViewById<Button>(ViewIds.btnBack).visibility = View.GONE
        requireView().findViewById<Button>(ViewIds.btnContact).visibility = View.VISIBLE
    }

    companion object {
        /**
         * Each parameter goes to the inherited field of the same role, vt to vtReading and nt to
         * ntReading. No Bundle is created here, so arguments must be added before the view is
         * created.
         */
        fun newInstance(
            vt: Float,
            nt: Float,
            isControlReading: Boolean,
            needsSensorMix: Boolean,
            date: Long,
            isAddFlow: Boolean,
            reading: ReadingEntry,
            isEstimated: Boolean,
            isInvoiceReading: Boolean,
            isFirstReading: Boolean
        ): ConfirmConsumptionFragment {

            val fragment = ConfirmConsumptionFragment()
            fragment.ntReading = nt
            fragment.vtReading = vt
            fragment.isControlReading = isControlReading
            fragment.needsSensorMix = needsSensorMix
            fragment.dateMillis = date
            fragment.isAddFlow = isAddFlow
            fragment.readingEntry = reading
            fragment.isEstimated = isEstimated
            fragment.isInvoiceReading = isInvoiceReading
            fragment.isFirstReading = isFirstReading
            return fragment
        }
    }
}
