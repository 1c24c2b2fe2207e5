/*
 * Shows the detail screen of an electricity or gas contract. It overrides hooks of
 * BaseContractDetailFragment: initViewModelState sets the pending-request count, updateContent
 * adjusts labels and buttons and may start the sensor item request, and fillContractDetails fills
 * the status view, service list and meter details from a ContractsSet. fillContractDetails also
 * stores the device EXT_UI in the ean field. The sensor signal lookup and the validity link both
 * read that field later. When the contract has an active sensor, the matching SENSOR contract's
 * items are added as rows, and the signal icon is set once all data is loaded.
 */
package cz.mitabex.innosvet.fragment.contract

import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.consumption.AccountGroup
import app.helpers.formatDateOrEmpty
import app.helpers.formatTimeOrEmpty
import app.helpers.setBackgroundTint
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ContractsSet
import cz.mitabex.innosvet.api.Response.NonCommodity
import cz.mitabex.innosvet.fragment.DocumentsFragment
import cz.mitabex.innosvet.fragment.consumption.AddConsumptionHubFragment
import cz.mitabex.innosvet.fragment.consumption.ConsumptionFragment
import cz.mitabex.innosvet.fragment.costs.CostsFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.view.StatusView

class CommodityContractFragment : BaseContractDetailFragment() {
    /**
     * EXT_UI of the contract device. It stays null until fillContractDetails runs, and while it is
     * null no signal request is made and the validity screen gets a null ITEM.
     */
    private var ean: String? = null

    override val layoutResId = R.layout.fragment_contract_commodity
    override val titleResId = R.string.page_contract_detail_title
    override val isContainerClickable = false

    /**
     * Requests sensor data for the stored ean and, on success, shows the signal-strength icon
     * after a 300 ms delay posted on itemsContainer.
     */
    private fun observeSensorSignal() {
        // The `!!` throws if SENZOR_ACTIVE is null. Nothing happens when the sensor is inactive or
        // ean is still null.
        if (contract.SENZOR_ACTIVE!!) ean?.let {
            (viewModel as ContractViewModel).getSensorData(it).observe(viewLifecycleOwner, Observer { result ->
                if (result.isSuccess) {
                    requireView().findViewById<LinearLayout>(ViewIds.itemsContainer).postDelayed(
                        {
                            // The view is looked up again inside the delayed callback because the
                            // fragment view may be gone by the time it runs. getView() is
                            // null-checked for that reason.
                            if (getView()?.findViewById<LinearLayout>(ViewIds.sensorContainer) != null) {
                                val view = getView()?.findViewById<LinearLayout>(ViewIds.sensorContainer)
                                    ?.findViewById<ImageView>(R.id.imgSignal)
                                view?.isVisible = true
                                // A successful result is assumed to carry non-null data. Any
                                // SILA_SIGNALU value other than the four below leaves the icon
                                // visible with no new image set.
                                val sensorResponse = result.data!!.getData()!!
                                // Map the reported signal strength to its icon
                                when (sensorResponse.SILA_SIGNALU) {
                                    "EXCELLENT" -> view?.setImageResource(R.drawable.senzor_signal_4)
                                    "GOOD" -> view?.setImageResource(R.drawable.senzor_signal_3)
                                    "AVERAGE" -> view?.setImageResource(R.drawable.senzor_signal_2)
                                    "LIMIT" -> view?.setImageResource(R.drawable.senzor_signal_1)
                                }
                            }
                        },300
                    )
                }
            })
        }
    }

    /**
     * Inflates one item_noncommodity_item row per NonCommodity and appends it to sensorContainer.
     * An empty list adds nothing. container only supplies layout params, because attachToRoot is
     * false.
     */
    private fun addCommodityItems(list: List<NonCommodity>) {

        for (nonCommodity in list) {
            val view =
                layoutInflater.inflate(
                    R.layout.item_noncommodity_item,
                    requireView().findViewById(ViewIds.container),
                    false
                )

            view.findViewById<TextView>(ViewIds.txtItemTitle).text = nonCommodity.Product
            view.findViewById<TextView>(ViewIds.txtItemDate).text = nonCommodity.DateFrom.formatDateOrEmpty()
            // Sensor rows have no subtitle.
            view.findViewById<TextView>(ViewIds.txtItemSubTitle).isVisible = false

            view.findViewById<TextView>(ViewIds.txtItemDateLabel).text =
                getString(R.string.page_contract_detail_sign_date)
            view.findViewById<TextView>(ViewIds.txtItemSensorLabel).text =
                getString(R.string.page_contract_detail_sensor_number)
            view.findViewById<TextView>(ViewIds.txtItemSensorNumber).text = nonCommodity.SerialNumber
            // Shows the sensor block inside the inflated row itself, which holds the serial number
            // and the last reading date and time.
            view.findViewById<LinearLayout>(ViewIds.sensorContainer).isVisible = true
            view.findViewById<TextView>(ViewIds.txtLastReadingDate).text =
                nonCommodity.LastReadingTs.formatDateOrEmpty()
            view.findViewById<TextView>(ViewIds.txtLastReadingTime).text =
                nonCommodity.LastReadingTs.formatTimeOrEmpty()
            view.findViewById<TextView>(ViewIds.txtStatus).text = nonCommodity.StatusIsu

            // The tapped info icon is passed along as the shared element for the
            // SensorInfoFragment transition.
            view.findViewById<ImageView>(ViewIds.imgInfo).setClickAction {

                openFragmentSharedElement(SensorInfoFragment(), it)
            }

            requireView().findViewById<LinearLayout>(ViewIds.sensorContainer).addView(view)
        }
    }

    /**
     * The signal is fetched only at this point, once the counted requests have finished, so the
     * sensor rows added in updateContent already exist.
     */
    override fun onAllDataLoaded() {
        observeSensorSignal()
    }

    override fun initViews() {

        requireView().findViewById<Button>(ViewIds.btnAdd).setClickAction {

            // Passes the whole contract under the CONTRACT key, with btnAdd as the transition
            // view.
            openFragment(
                AddConsumptionHubFragment(),
                bundleOf(ParamKey.CONTRACT.name to contract),
                requireView().findViewById(ViewIds.btnAdd)
            )
        }

        requireView().findViewById<Button>(ViewIds.btnConsuption).setClickAction {
            // The transition name is set before opening so the shared-element transition has a
            // name to match. The contract is published to selectedContract, the same value
            // selectedContract() returns.
            it.transitionName = "contract"
            navigationHost?.selectedContract?.value = contract
            openFragmentSharedElement(ConsumptionFragment(), it)
        }

        requireView().findViewById<Button>(ViewIds.btnCosts).setClickAction {
            it.transitionName = "contract"
            navigationHost?.selectedContract?.value = contract
            openFragmentSharedElement(CostsFragment(), it)
        }

        // The validity link passes both the contract and the current ean.
        requireView().findViewById<StatusView>(ViewIds.statusView).findViewById<TextView>(ViewIds.txtBottomText).setClickAction {
            openFragment(
                ContractValidityFragment(),
                bundleOf(
                    ParamKey.CONTRACT.name to contract,
                    ParamKey.ITEM.name to ean
                ),
                it
            )
        }

        // Swaps the "show" prompt for the EAN text, which fillContractDetails has already filled.
        requireView().findViewById<TextView>(ViewIds.txtShowEan).setClickAction {
            requireView().findViewById<TextView>(ViewIds.txtShowEan).isVisible = false
            requireView().findViewById<TextView>(ViewIds.txtEan).isVisible = true
        }
    }

    override fun initViewModelState() {
        super.initViewModelState()
        // Counts one request after the base setup. updateContent raises the count by one more when
        // a sensor child contract exists.
        setPendingRequests(1)
    }

    override fun updateContent() {
        super.updateContent()
        // For gas, the EAN labels become EIC, the consumption button is tinted and its unit is m3.
        // Every other contract shows kWh.
        if (contract.isGas()) {
            requireView().findViewById<Button>(ViewIds.btnConsuption).setBackgroundTint(R.color.blueLight)

            requireView().findViewById<TextView>(ViewIds.txtShowEan).text =
                getString(R.string.page_contract_load_eic)
            requireView().findViewById<TextView>(ViewIds.txtUseLabel).text =
                getString(R.string.page_contract_detail_gasUse)
            requireView().findViewById<TextView>(ViewIds.txtEanLabel).text = getString(R.string.common_eic)
            requireView().findViewById<TextView>(ViewIds.txtDeliveryPointLabel).text =
                getString(R.string.page_contract_detail_gasID)
            requireView().findViewById<Button>(ViewIds.btnConsuption).text =
                getString(R.string.page_dashboard_consumption) + " (${getString(R.string.common_m3)})"
        } else {
            requireView().findViewById<Button>(ViewIds.btnConsuption).text =
                getString(R.string.page_dashboard_consumption) + " (kWh)"
        }

        // Contracts with STATUS "D" lose the consumption, costs and add buttons.
        // fillContractDetails shows the end date for them instead of the start date.
        if (contract.STATUS == "D") {

            requireView().findViewById<Button>(ViewIds.btnConsuption).isVisible = false
            requireView().findViewById<Button>(ViewIds.btnCosts).isVisible = false
            requireView().findViewById<Button>(ViewIds.btnAdd).isVisible = false
        }


        // Type-three identities keep the add button but not consumption or costs.
        if ((navigationHost?.selectedIdentity?.value as AccountGroup?)?.isTypeThree == true) {
            requireView().findViewById<Button>(ViewIds.btnConsuption).isVisible = false
            requireView().findViewById<Button>(ViewIds.btnCosts).isVisible = false
        }


        if (contract.SENZOR_ACTIVE!!) {
            // The sensor data lives on a separate contract with SERVICE_GROUP "SENSOR" and the
            // same CONTRACT_ID. If none is found, no request is counted and the sensor section
            // stays visible but empty.
            val childContract = navigationHost?.contracts?.find {
                it.SERVICE_GROUP == "SENSOR" && it.CONTRACT_ID == contract.CONTRACT_ID
            }

            childContract?.let {
                // The count is raised before observing, so its completion is matched. For example,
                // 1 becomes 2, and each onRequestCompleted lowers it again.
                setPendingRequests(getPendingRequests() + 1)
                (viewModel as ContractViewModel).getNonCommodityData(it).observe(viewLifecycleOwner, Observer { result ->
                    when {
                        result.isLoading -> {
                            showProgress()
                        }
                        result.isSuccess -> {
                            addCommodityItems(result.data!!.getResults()!!)
                            // Rows are added before the request is marked complete, so they exist
                            // when onAllDataLoaded can run.
                            onRequestCompleted()
                        }
                        else -> {
                            // A failure still completes the request, so the pending count cannot
                            // stall. The error is reported afterwards.
                            onRequestCompleted()
                            reportError(result.exception)
                        }
                    }

                })

            }

        } else
            requireView().findViewById<LinearLayout>(ViewIds.lnSensor).isVisible = false
    }

    override fun fillContractDetails(set: ContractsSet) {
        super.fillContractDetails(set)
        requireView().findViewById<StatusView>(ViewIds.statusView).hideIcon()
        // The `!!` throws if the set has no DESCRIPTION.
        requireView().findViewById<StatusView>(ViewIds.statusView).setValueTitle(set.DESCRIPTION!!)
        if (contract.STATUS != "D") {
            requireView().findViewById<StatusView>(ViewIds.statusView)
                .setValueSubTitle(getString(R.string.page_contract_detail_date, set.CONTSTART.formatDateOrEmpty()))

            val cmbContractValidity = navigationHost?.appParameters?.cmb_contract_validity

            // The link is hidden only when the parameter is exactly "0". A null value, with no
            // host or parameters, still shows it.
            if (cmbContractValidity != "0") {
                requireView().findViewById<StatusView>(ViewIds.statusView)
                    .setBottomText(Html.fromHtml("<u>Platnost smlouvy"))
            }
        } else {
            requireView().findViewById<StatusView>(ViewIds.statusView).setValueSubTitle(
                getString(
                    R.string.page_contract_detail_end,
                    set.CONTEND.formatDateOrEmpty()
                )
            )
        }

        // Opens DocumentsFragment for this contract with VALUE set to true.
        requireView().findViewById<StatusView>(ViewIds.statusView).setAction(
            getString(R.string.page_contract_detail_show_contract),
            "Button.CommodityDetailShowContract",
            View.OnClickListener {
                openFragment(
                    DocumentsFragment(),
                    bundleOf(
                        ParamKey.CONTRACT.name to contract,
                        ParamKey.VALUE.name to true
                    ),
                    requireView().findViewById(ViewIds.statusView)
                )
            })

        // The `!!` throws if the DSL set or its results are null. An empty list hides the services
        // section and its title. Otherwise one item_service row per entry goes into
        // itemsContainer.
        if (set.ZContractDSLSet?.results!!.isEmpty()) {
            requireView().findViewById<LinearLayout>(ViewIds.lnServices).isVisible = false
            requireView().findViewById<TextView>(ViewIds.itemsTitle).isVisible = false
        } else set.ZContractDSLSet?.results?.forEach { entry ->
            val serviceView =
                layoutInflater.inflate(
                    R.layout.item_service,
                    requireView().findViewById(ViewIds.container),
                    false
                )
            serviceView.findViewById<TextView>(ViewIds.txtItemTitle)
                .setText(entry.title.replace("Mitabex", "mitabex"))
            requireView().findViewById<LinearLayout>(ViewIds.itemsContainer).addView(serviceView)
        }

        if (contract.isGas()) {
            // Gas contracts hide the electricity-only label and value columns.
            requireView().findViewById<LinearLayout>(ViewIds.containerElSpecificLablels).isVisible = false
            requireView().findViewById<LinearLayout>(ViewIds.containerElSpecificValues).isVisible = false
        }

        // Device names are joined one per line, for example ["A","B"] gives "A\nB". meters stays
        // null only when the device list is absent. An empty list gives "", which still shows the
        // detail block.
        var meters: String? = null
        set.ZContractDeviceGeraetSet?.results?.let {
            meters = it.map { it.GERAET }.joinToString("\n")
        }
        // The `!!` throws if ZContractDevice is null, even when there are no meters.
        val dev = set.ZContractDevice!!

        meters?.let {
            requireView().findViewById<TextView>(ViewIds.txtMeterLabel).text =
                if (contract.isEl()) getString(R.string.page_contract_detail_meter_el) else getString(
                    R.string.page_contract_detail_meter_gas
                )
            requireView().findViewById<TextView>(ViewIds.txtMeters).text = it
            // Electricity shows the tariff type text, and anything else shows the GOUR text.
            requireView().findViewById<TextView>(ViewIds.txtTariff).text =
                if (contract.isEl()) dev.TYP_TARIFU_TEXT else dev.GOUR_TEXT
            requireView().findViewById<TextView>(ViewIds.txtDistRateType).text = dev.DIST_RATE_TYPE
            requireView().findViewById<TextView>(ViewIds.txtDistributor).text = dev.DISTRIBUTOR_NAME
            requireView().findViewById<TextView>(ViewIds.txtBreaker).text = dev.JISTIC_FAZE_TEXT
            requireView().findViewById<TextView>(ViewIds.txtEan).text = dev.EXT_UI
        } ?: run { requireView().findViewById<LinearLayout>(ViewIds.deviceDetail).isVisible = false }

        // ean is read by observeSensorSignal and the validity link.
        ean = set.ZContractDevice?.EXT_UI

        // Remember the EAN of this contract for other screens
        mainActivity?.eans?.put(contract.contractId, ean)
    }

    /**
     * Address changes are always allowed for this contract type.
     */
    override fun canChangeAddress(): Boolean {
        return true
    }

    /**
     * Returns the contract currently published in navigationHost, or null when there is no host.
     */
    override fun selectedContract(): Contract? {
        return navigationHost?.selectedContract?.value
    }
}
