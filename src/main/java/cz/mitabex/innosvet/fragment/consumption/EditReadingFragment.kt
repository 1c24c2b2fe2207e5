/*
 * Shows a ReadingEntry's date, initial value and consumption, and collects a new meter reading in
 * one or two text fields before handing it to ConfirmAddConsumptionFragment. point must be set by
 * newInstance or restored from saved state before initViews and updateContent read it.
 * updateContent sets up the screen for gas or electricity, and the low-tariff row appears only for
 * electricity with positive consumption. The continue action checks the fields, parses them as
 * floats and passes them on with the contract. While the view exists, the window pans for the
 * keyboard, and onDestroy sets it back to resize.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf

import app.consumption.ReadingEntry
import app.helpers.ValueFormatter
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

import cz.mitabex.innosvet.R.id as ViewIds

/**
 * Screen for entering a new reading.
 */
class EditReadingFragment : BaseContractViewModelFragment<ContractViewModel>() {

    /**
     * Set by newInstance and kept in the saved state, so a fragment the system recreates gets it
     * back in onCreate; reading it before either throws UninitializedPropertyAccessException.
     */
    private lateinit var point: ReadingEntry

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so point is already set for anything the base class does in
        // onCreate. On first creation the bundle is null and the value from newInstance stays. A
        // stored value that is not a ReadingEntry throws ClassCastException.
        savedInstanceState?.getSerializable("point")?.let { point = it as ReadingEntry }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same "point" key that onCreate reads back.
        outState.putSerializable("point", point)
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    override val layoutResId: Int
        get() = R.layout.fragment_edit_reading

    override val titleResId: Int
        get() = R.string.page_add_consumtion_add_consuption


    override fun initViewModelState() {
    }

    /**
     * Null or empty text gives 0f. Commas become dots, so "12,5" parses to 12.5f. Text that is
     * still not a number, such as "1,234.5" turning into "1.234.5", makes toFloat throw
     * NumberFormatException.
     */
    private fun parseReading(reading: String?): Float {
        return if (reading == null || reading.isEmpty()) {
            0f
        }else reading.replace(",", ".").toFloat()
    }

    override fun initViews() {
        // Positive consumption marks the reading as two-tariff for the checks below.
        val hasNt = point.consumption > 0

        // The checks run in order and stop at the first failure: both fields empty, then the
        // low-tariff field empty, then the main field empty. For example, with hasNt true, a
        // filled low-tariff field and an empty main field pass the first two checks and stop at
        // the third.
        setClickAction(requireView().findViewById<Button>(ViewIds.btnContinue)) { v ->
            if (hasNt && requireView().findViewById<EditText>(ViewIds.etNTNewValue).text.isEmpty() && requireView().findViewById<EditText>(ViewIds.etVTNewValue).text.isEmpty()) {
                showMessage(getString(R.string.page_add_consumtion_no_nt_vt))
                return@setClickAction
            }

            if (hasNt && requireView().findViewById<EditText>(ViewIds.etNTNewValue).text.isEmpty()) {
                showMessage(getString(R.string.page_add_consumtion_no_nt))
                return@setClickAction
            }

            // The main field is always required. Its message depends on whether the contract is
            // electricity.
            if (requireView().findViewById<EditText>(ViewIds.etVTNewValue).text.isEmpty()) {
                if (contract.isEl()) {
                    showMessage(getString(R.string.page_add_consumtion_novt))
                } else {
                    showMessage(getString(R.string.page_add_consumtion_no_reading))
                }
                return@setClickAction
            }

            val vt = parseReading(requireView().findViewById<EditText>(ViewIds.etVTNewValue).text.toString())
            // An empty low-tariff field gives 0f without calling parseReading, which is the same
            // result parseReading would return.
            val nt = if (requireView().findViewById<EditText>(ViewIds.etNTNewValue).text.isNotEmpty()) parseReading(requireView().findViewById<EditText>(ViewIds.etNTNewValue).text.toString()) else 0f

            // The parsed values, the reading's timestamp and the entry itself go to the next
            // screen. The contract goes in the arguments under ParamKey.CONTRACT.
            openFragment(ConfirmAddConsumptionFragment.newInstance(vt, nt, false, true, point.timestamp, false, point, false, false, false), bundleOf(ParamKey.CONTRACT.name to contract), v)
        }

        setClickAction(requireView().findViewById<Button>(ViewIds.btnBack)) { activity?.onBackPressed() }
    }

    override fun updateContent() {
        requireView().findViewById<TextView>(ViewIds.txtDate).text = ValueFormatter.formatLongDate(point.timestamp)
        requireView().findViewById<TextView>(ViewIds.txtInitialValue).text = ValueFormatter.formatAmount(point.initialValue, true).toString() + " " + unitLabel
        requireView().findViewById<TextView>(ViewIds.txtConsumption).text = ValueFormatter.formatAmount(point.consumption, true).toString() + " " + unitLabel
        // For gas the low-tariff row is always hidden. Otherwise it shows only when consumption is
        // positive, which matches hasNt in initViews.
        if (contract.isGas()) {
            requireView().findViewById<LinearLayout>(ViewIds.ntContainer).visibility = View.GONE
            requireView().findViewById<ImageView>(ViewIds.imgHand).setImageResource(R.drawable.ic_hand)
            requireView().findViewById<EditText>(ViewIds.etVTNewValue).setHint(R.string.page_add_consumption_gas_state)
        } else {
            requireView().findViewById<ImageView>(ViewIds.imgHand).setImageResource(R.drawable.ic_hand_el)
            requireView().findViewById<EditText>(ViewIds.etVTNewValue).setHint(R.string.page_add_consumption_electricity_high_tarif)
            requireView().findViewById<EditText>(ViewIds.etNTNewValue).setHint(R.string.page_add_consumption_electricity_low_tarif)
            requireView().findViewById<LinearLayout>(ViewIds.ntContainer).visibility = if (point.consumption > 0) View.VISIBLE else View.GONE
        }
        // When consumption is zero or below, both labels switch to the edit-state wording.
        if (!(point.consumption > 0)) {
            requireView().findViewById<TextView>(ViewIds.txtStateLabel).setText(R.string.page_edit_consumption_state)
            requireView().findViewById<TextView>(ViewIds.txtNewStateLabel).setText(R.string.page_add_consumtion_new_state)
        }
    }

    override fun isContainerClickable(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pan the window instead of resizing it while the keyboard is shown
        activity?.run { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) }
    }

    /**
     * Runs in onDestroy rather than onDestroyView, so the pan mode stays as long as the fragment
     * instance exists, even while its view is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Restore the resize mode
        activity?.run { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }
    }

    companion object {

        /**
         * The only way to build the screen; a recreated one takes point from its saved state.
         */
        fun newInstance(point: ReadingEntry): EditReadingFragment {
            val fragment = EditReadingFragment()
            // Assigned directly rather than through arguments. onSaveInstanceState is what carries
            // it across recreation.
            fragment.point = point
            return fragment
        }
    }

}
