/*
 * Shows a contract's consumption summary: a date range, a comparison chart, a progress view of
 * consumed against estimated consumption, and a CSV export of sensor readings. updateContent
 * clears the cached data and observes the contract set. On success, it passes the contract status
 * to loadDataWithStatus, which observes the consumption data and the sensor mix side by side. Each
 * success callback stores its result and calls display. display does nothing until both results
 * are present, so the first render happens after whichever arrives last. Export needs storage
 * permission, and onPermissionsGranted repeats the export tap once permission is granted.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.consumption.ConsumptionDetails
import app.consumption.ConsumptionHistory
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Consumption
import cz.mitabex.innosvet.api.Response.SensorMixSet
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.util.ReadingCsv
import app.helpers.AppRater
import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_consumption.*
import app.viewmodel.ContractViewModel

class ConsumptionFragment : BaseContractViewModelFragment<ContractViewModel>() {

    /**
     * Assigned in the same callback as consumptionStats, just before it. The non-null check on
     * consumptionStats in display therefore guarantees this field has been initialised.
     */
    private lateinit var consumption: Consumption
    /**
     * Null means the consumption data for the current contract has not arrived yet. updateContent
     * resets it to null.
     */
    private var consumptionStats: ConsumptionHistory? = null
    /**
     * Assigned in the same callback as sensorMixSets, so the null check on sensorMixSets in
     * display guarantees this field is set.
     */
    private lateinit var meterReadings: ConsumptionDetails
    private var sensorMixSets: List<SensorMixSet>? = null

    override fun createViewModel() = ContractViewModel()

    override fun shouldLogScreen() = false

    override fun initViewModelState() = Unit

    fun showContent() {
        contentContainer.visibility = View.VISIBLE
        hideProgress()
    }

    /**
     * Completes the export the user asked for before the permission prompt appeared.
     */
    override fun onPermissionsGranted() {
        btn_export.performClick()
    }

    override fun initViews() {
        // The layout also holds the local supply point's buttons, which this screen does not use.
        listOf(btnDetail, btnAddConsumption, btnExport).forEach { it.visibility = View.GONE }
        // Passes the current consumptionStats, which stays null until the consumption data has
        // loaded.
        btn_detail.setClickAction { view -> openFragment(ConsumptionDetailFragment(), bundleOf(ParamKey.DATA.name to consumptionStats), view) }
        btn_redings.setClickAction {
            // Local contracts open AddConsumptionFragment and all others open
            // AddConsumptionHubFragment. Both receive the contract under ParamKey.CONTRACT.
            val fragment = when (contract.isLocal) {
                true -> AddConsumptionFragment()
                false -> AddConsumptionHubFragment()
            }

            openFragment(fragment, bundleOf(ParamKey.CONTRACT.name to contract), btn_redings)
        }
        btn_export.setClickAction {
            if (fileManager.hasStoragePermission()) {
                // The tap does nothing until the sensor mix has loaded. The export receives an
                // ArrayList built from the loaded list.
                sensorMixSets?.apply {
                    ReadingCsv(contract, fileManager).exportSensorCsv(ArrayList(this))
                    AppRater.trackLaunch(activity, "ExportData")
                }
            } else {
                fileManager.requestStoragePermission(this)
            }
        }
    }

    override fun updateContent() {
        // This throws if SENZOR_ACTIVE is null. For sensor contracts the flag is set so that
        // onResume shows the toolbar again.
        if (contract.SENZOR_ACTIVE!!) {
            isShowDropdown = true
            mainActivity?.showToolbar()
        } else {
            mainActivity?.hideToolbar()
        }

        activity?.invalidateOptionsMenu()

        // Clearing both fields makes display wait for fresh data for this contract, rather than
        // mixing it with results from an earlier contract.
        consumptionStats = null
        sensorMixSets = null
        chart_view.setFlags(true, contract.isGas())

        if (contract.isGas()) {
            pv_progress.setLegendRes(R.string.page_consumption_consumed_gas)
            pv_progress.hideLegendPrimary()
            llRoot.setBackgroundResource(R.color.blueLight)
        } else {
            pv_progress.setLegendRes(R.string.page_consumption_consumed_vt)
        }

        // While loading, the content is hidden behind the progress indicator. On success the
        // contract STATUS is forwarded. In any other state the content is shown and the exception
        // is reported.
        navigationHost?.getContractSet(contract)?.observe(viewLifecycleOwner, Observer { d ->
            when {
                d.isLoading -> {
                    contentContainer.visibility = View.GONE
                    showProgress()
                }
                d.isSuccess -> loadDataWithStatus(d.data!!.getData()!!.STATUS)
                else -> {
                    showContent()
                    reportError(d.exception)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        if (isShowDropdown) {
            mainActivity?.showToolbar()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pv_progress.setLegendSecondaryRes(R.string.page_consumption_estimate_to_end)
        chart_view.setTitle(R.string.page_consumption_consumption_comparison)
        mainActivity?.selectNavigationItem(0)
    }

    @StringRes
    override var titleResId: Int = R.string.page_consumption_title
    override val isContainerClickable: Boolean = true

    override val layoutResId = R.layout.fragment_consumption

    private fun loadDataWithStatus(status: String?) {
        // Neither request is observed unless checkContactStatus accepts the status.
        if (checkContactStatus(status)) {
            navigationHost?.getConsumption(contract.contractId)?.observe(viewLifecycleOwner, Observer { d ->
                when {
                    d.isLoading -> {
                        contentContainer.visibility = View.GONE
                        showProgress()
                    }
                    d.isSuccess -> {
                        // Uses only the first result, and throws if the result list is empty.
                        consumption = d.data!!.getResults()!![0]
                        consumptionStats = ConsumptionHistory.factory.fromResponse(d.data!!, false, System.currentTimeMillis())

                        display()
                    }
                    else -> {
                        showContent()
                        reportError(d.exception)
                    }
                }
            })

            // This observer has no loading branch, and on error it reports the exception without
            // calling display.
            navigationHost?.getSensorMix(contract.CONTRACT_ID!!)?.observe(viewLifecycleOwner, Observer { d ->
                when {
                    d.isSuccess -> {
                        sensorMixSets = d.data!!.getResults()
                        meterReadings = ConsumptionDetails.fromSensorMix(d.data, System.currentTimeMillis())
                        display()
                    }
                    d.isError -> {
                        reportError(d.exception)
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun display() {
        // Returns until both the consumption history and the sensor mix have arrived. Each later
        // success renders again.
        if (consumptionStats == null || sensorMixSets == null) {
            return
        }

        showContent()
        val unit = getString(if (contract.isEl()) R.string.common_kwh else R.string.common_m3)

        val consumptionStats = consumptionStats!!
        val consumptionEstimateToEnd = consumptionStats.totalDayConsumption
        val consumptionEvaluated = consumptionStats.getConsumptionByTariff(true)
        val consumptionEstimate = consumptionStats.getConsumptionByTariff(false)
        val userConsumption = consumptionStats.regularConsumption

        tv_date.text = String.format("%s - %s", ValueFormatter.formatLongDate(consumptionStats.beginTimestamp), ValueFormatter.formatLongDate(consumptionStats.endTimestamp))
        chart_view.setData(consumptionStats.consumptionDayValues, consumptionStats.consumptionDayPrevValues, consumptionStats, true)
        chart_view.refreshChart()

        tv_end_estimate.text = String.format("%s %s", ValueFormatter.formatCurrency(consumptionEstimateToEnd), unit)
        // The maximum is the estimate to the end of the period. Worked example: with an estimate
        // of 1000 and regular consumption of 600, the view receives 400 as consumption and 600 as
        // the left value.
        pv_progress.setConsumptionWithMax(consumptionEstimateToEnd, unit)
        pv_progress.setConsumption(consumptionEstimateToEnd - userConsumption, unit)
        pv_progress.setLeftValue(userConsumption, unit)

        // With two tariffs, the primary legend shows the NT value (getConsumptionByTariff(false))
        // and the secondary legend shows the VT value (getConsumptionByTariff(true)). The primary
        // progress is the regular consumption and the secondary progress is the VT value. Both
        // progress values are truncated by toInt.
        if (meterReadings!!.hasTwoTariffs()) {
            pv_progress.setColorPrimary(R.color.green_dark)
            pv_progress.setLegendPrimaryRes(R.string.page_consumption_consumed_nt, R.drawable.circle_green_dark)
            pv_progress.setLegendPrimaryValue(String.format("%s %s", ValueFormatter.formatCurrency(consumptionEstimate), unit))
            pv_progress.setLegendRes(R.string.page_consumption_consumed_vt)
            pv_progress.setLegendSecondaryValue(String.format("%s %s", ValueFormatter.formatCurrency(consumptionEvaluated), unit))
            pv_progress.setPrimaryProgress(userConsumption.toInt())
            pv_progress.setSecondaryProgress(consumptionEvaluated.toInt())
        } else {
            // With a single tariff, only the secondary progress is used, and it holds the regular
            // consumption.
            pv_progress.setSecondaryProgress(userConsumption.toInt())
            pv_progress.hideLegendPrimary()
        }

        // Reads only the first add-info entry, and throws if the set or that entry is null.
        val consumptionAddInfo = consumption!!.consumptionAddInfoSet!![0]!!

        val consCostTotal = consumptionAddInfo.CALC_CONS_ART_EVAL
        var evaluatedSensorMix: SensorMixSet?

        // Latest entry by date; with an active sensor only sensor entries count
        if (contract.SENZOR_ACTIVE!!) {
            evaluatedSensorMix = sensorMixSets!!
                    .sortedBy { it.DATUM }
                    .lastOrNull { sensorMixSet -> sensorMixSet.isSensor }
        } else {
            evaluatedSensorMix = sensorMixSets!!
                    .sortedBy { it.DATUM }
                    .lastOrNull()
        }

        // The status is not shown when the list is empty, or when the sensor is active and no
        // entry is a sensor entry.
        if (evaluatedSensorMix != null) {
            showContactStatus(consCostTotal, DateUtils2.parseMillis(evaluatedSensorMix.DATUM))
        }

        // The keys send the VT value, the NT value, the contract id and the estimate to the end of
        // the period.
        trackScreen(bundleOf(
                "vt" to consumptionEvaluated,
                "nt" to consumptionEstimate,
                "om" to contract.CONTRACT_ID,
                "estimate" to consumptionEstimateToEnd))
    }

}
