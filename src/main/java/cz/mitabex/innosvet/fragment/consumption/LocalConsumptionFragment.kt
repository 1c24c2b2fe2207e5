/*
 * Shows the consumption history of the contract's local supply point. updateContent hides the
 * views this screen does not use, sets the chart flags and the progress legend for gas or
 * electricity, and then observes viewModel.getAccount(contract). Each emitted ConsumptionHistory
 * is stored in consumption and drawn by bindConsumption, which reveals the content and hides the
 * progress indicator. The detail and add buttons pass the stored history in their arguments.
 * Export writes a readings CSV when storage permission is held and otherwise asks for it;
 * onPermissionsGranted then repeats the click.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.os.bundleOf

import app.consumption.ConsumptionDetails
import app.consumption.ConsumptionHistory
import app.helpers.ValueFormatter
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.util.ReadingCsv
import cz.mitabex.innosvet.view.ChartView
import cz.mitabex.innosvet.view.ProgressView

import cz.mitabex.innosvet.R.id as ViewIds

/**
 * Screen showing consumption of the local supply point.
 */
class LocalConsumptionFragment : BaseContractViewModelFragment<ContractViewModel>() {

    /**
     * Null until the observer first delivers. Until then the detail and add buttons pass null and
     * bindConsumption does nothing.
     */
    private var consumption: ConsumptionHistory? = null

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    override val layoutResId: Int
        get() = R.layout.fragment_consumption

    override val titleResId: Int
        get() = R.string.page_consumption_title

    override fun initViewModelState() {
    }

    override fun isContainerClickable(): Boolean {
        return true
    }

    private fun bindConsumption() {
        if (consumption == null) {
            return
        }
        // After the first consumption!! below, the compiler smart-casts this local value, so later
        // uses such as endTimestamp need no !!.
        val consumption = consumption
        showContent()
        val unit = getString(if (contract.isEl()) R.string.common_kwh else R.string.common_m3)
        val consumed = consumption!!.totalDayConsumption
        val consumedVt = consumption!!.regularConsumption
        // Both tariff values are truncated to Int, so 12.7 becomes 12.
        val consumedNt = consumption!!.getConsumptionByTariff(true).toInt()
        val consumedVnt = consumption!!.getConsumptionByTariff(false).toInt()

        // Formats the range as "begin - end" using the long date format.
        requireView().findViewById<TextView>(ViewIds.txtDate).text = String.format("%s - %s", ValueFormatter.formatLongDate(consumption!!.beginTimestamp), ValueFormatter.formatLongDate(consumption.endTimestamp))

        requireView().findViewById<ChartView>(ViewIds.chartView).apply {
            setData(consumption!!.consumptionDayValues, consumption.consumptionDayPrevValues, consumption, true)
            refreshChart()
        }

        requireView().findViewById<TextView>(ViewIds.txtTotal).text = String.format("%s %s", ValueFormatter.formatCurrency(consumed), unit)

        // The bar's maximum is the total. The consumption part is the total minus regular
        // consumption, so 100 and 60 give 40, and the left value is the regular 60.
        requireView().findViewById<ProgressView>(ViewIds.progressView).apply {
            setConsumptionWithMax(consumed, unit)
            setConsumption(consumed - consumedVt, unit)
            setLeftValue(consumedVt, unit)

            // Throws if the contract has no local supply point or no details are found for it.
            val details = ConsumptionDetails.forSupplyPoint(contract.localSupplyPoint!!)!!
            // With two tariffs, the false-tariff value fills the primary bar and the true-tariff
            // value the secondary. With one tariff, the truncated regular value fills the
            // secondary bar and the primary legend is hidden.
            if (details.hasTwoTariffs()) {
                setLegendPrimaryRes(R.string.page_consumption_consumed_nt)
                setPrimaryProgress(consumedVnt)
                setSecondaryProgress(consumedNt)
            } else {
                setSecondaryProgress(consumedVt.toInt())
                hideLegendPrimary()
            }
        }

    }

    /**
     * performClick runs the export action below, which checks the permission again before writing.
     */
    override fun onPermissionsGranted() {
        // We can export the csv content right away
        requireView().findViewById<Button>(ViewIds.btnExport).performClick()
    }

    override fun initViews() {
        setClickAction(requireView().findViewById<Button>(ViewIds.btnDetail)) { v -> openFragment(ConsumptionDetailFragment(), bundleOf(ParamKey.DATA.name to consumption), v) }

        setClickAction(requireView().findViewById<Button>(ViewIds.btnAddConsumption)) { v -> openFragment(AddConsumptionFragment(), bundleOf(ParamKey.CONTRACT.name to contract, ParamKey.DATA.name to consumption, ParamKey.VALUE.name to ConsumptionDetails.forSupplyPoint(contract.localSupplyPoint!!)), requireView().findViewById<Button>(ViewIds.btnAddConsumption)) }

        // Without permission nothing is written now; the export runs from onPermissionsGranted
        // once the request is granted.
        setClickAction(requireView().findViewById<Button>(ViewIds.btnExport)) {
            if (fileManager.hasStoragePermission()) {
                ReadingCsv(contract, fileManager).exportReadingsCsv()
            } else {
                fileManager.requestStoragePermission(this)
            }
        }
    }

    override fun updateContent() {
        requireView().findViewById<View>(ViewIds.progressView).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.dateContainer).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.billingContainer).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.progressView).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.txtDesc).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.btnExport).visibility = View.GONE
        listOf(ViewIds.btn_detail, ViewIds.btn_redings, ViewIds.btn_export).forEach { requireView().findViewById<View>(it).visibility = View.GONE }

        // Set before data arrives; setData in bindConsumption draws on the chart configured here.
        requireView().findViewById<ChartView>(ViewIds.chartView).setFlags(false, contract.isGas())

        requireView().findViewById<ProgressView>(ViewIds.progressView).apply {
            if (contract.isGas()) {
                setLegendRes(R.string.page_consumption_consumed_gas)
                hideLegendPrimary()
            } else {
                setLegendRes(R.string.page_consumption_consumed_vt)
            }
        }

        // Tied to viewLifecycleOwner, so delivery stops when the view is destroyed. Each emission
        // replaces the stored history and redraws it, and a null emission throws at the !!.
        viewModel.getAccount(contract).observe(viewLifecycleOwner, { consumption ->
            this.consumption = consumption!!
            bindConsumption()
        })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Selects the first navigation item in the hosting activity each time the view is created.
        mainActivity?.selectNavigationItem(0)
    }

    /**
     * Called from bindConsumption only after a history is available, so the content stays hidden
     * until then.
     */
    fun showContent() {
        requireView().findViewById<View>(ViewIds.contentContainer).visibility = View.VISIBLE
        hideProgress()
    }
}
