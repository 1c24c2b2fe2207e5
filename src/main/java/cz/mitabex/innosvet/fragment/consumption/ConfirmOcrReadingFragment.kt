/*
 * Shows a recognized meter value and lets the user accept it, edit it or scan again. newInstance
 * sets four fields, onSaveInstanceState writes them under fixed keys, and onCreate reads them
 * back, so a fragment recreated by the system keeps them. Accepting stores the text of the edit
 * field in the low- or high-tariff slot of the shared view model and goes back. Rescanning opens
 * OcrMeterFragment with the same "isgas" and "nt" keys.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.R.id as ViewIds
import app.helpers.setClickAction

/**
 * Simple page shows OCR readed data and provide edit readed data
 */
class ConfirmOcrReadingFragment : BaseFragment() {

    /**
     * These fields are set in newInstance and kept in the saved state, so a fragment recreated by
     * the system gets them back in onCreate.
     */
    private var ocrText: String? = null

    private var meterValue: String? = null

    /**
     * Saved under the key "nt"; when true, the confirmed value goes to the low-tariff slot,
     * otherwise to the high-tariff slot.
     */
    private var isNewReading: Boolean = false

    private var isGas: Boolean = false

    companion object {
        fun newInstance(ocrText: String?, meterValue: String?, isNewReading: Boolean, isGas: Boolean): ConfirmOcrReadingFragment {
            val fragment = ConfirmOcrReadingFragment()
            fragment.ocrText = ocrText
            fragment.meterValue = meterValue
            fragment.isNewReading = isNewReading
            fragment.isGas = isGas
            return fragment
        }
    }

    /**
     * Restoring before super.onCreate means the fields already hold their values when the base
     * onCreate runs. The keys must match onSaveInstanceState, and a missing boolean reads as
     * false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            ocrText = it.getString("ocrText")
            meterValue = it.getString("meterValue")
            isNewReading = it.getBoolean("nt")
            isGas = it.getBoolean("isgas")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("ocrText", ocrText)
        outState.putString("meterValue", meterValue)
        outState.putBoolean("nt", isNewReading)
        outState.putBoolean("isgas", isGas)
    }

    override fun initViews() {
        // The stored value is taken from etReading, not from meterValue. onViewCreated fills
        // etReading with meterValue, so an unedited reading is stored as recognized. If
        // appViewModel is null nothing is stored, but the screen still goes back.
        requireView().findViewById<Button>(ViewIds.btnConfirm).setClickAction {
            if(isNewReading) appViewModel?.scannedLowTariff = requireView().findViewById<EditText>(ViewIds.etReading).text.toString()
            else appViewModel?.scannedHighTariff = requireView().findViewById<EditText>(ViewIds.etReading).text.toString()
            mainActivity?.onBackPressed()
        }
        val editReading = requireView().findViewById<Button>(ViewIds.btnRescan)
        // The rescan screen gets the gas flag and the tariff flag under the same keys used for the
        // saved state.
        editReading.setClickAction {
            val extras = Bundle()
            extras.putBoolean("isgas", isGas)
            extras.putBoolean("nt", isNewReading)
            openFragmentTransition(OcrMeterFragment(), extras, false, editReading)
        }
        requireView().findViewById<Button>(ViewIds.btnEdit).setClickAction {
            // Edit only switches the views: it shows the edit panel and hides the read-only value
            // and its unit.
            requireView().findViewById<RelativeLayout>(ViewIds.rlEditReading).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.txtUnit).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.txtReadingValue).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val readingView = requireView().findViewById<TextView>(ViewIds.txtOcrReading)
        readingView.text = ocrText
        requireView().findViewById<TextView>(ViewIds.txtReadingValue).text = meterValue
        requireView().findViewById<EditText>(ViewIds.etReading).setText(meterValue)
        // Non-gas readings get violet text and a kWh unit; gas readings keep the colour and unit
        // from the layout.
        if (!isGas) {
            readingView.setTextColor(resources.getColor(R.color.violet))
            requireView().findViewById<TextView>(ViewIds.txtUnit).setText(R.string.common_kwh)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val layoutResId: Int
        get() = R.layout.fragment_confrim_reading

    override val titleResId: Int
        get() = R.string.page_cost_add_reading
}
