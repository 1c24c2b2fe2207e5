/*
 * Shows a contract's costs screen: a consumption chart, a balance banner and two progress bars
 * comparing deposits with estimated spending. updateContent first observes the contract set and,
 * when that succeeds, loadContractData subscribes to three independent loads: consumption history,
 * deposit billing and sensor readings. Each success stores its result and calls bindContent, which
 * does nothing until all three cached values are non-null, so the screen renders once, after the
 * last load arrives. initViews wires two buttons that pass the cached data on to follow-up
 * fragments.
 */
package cz.mitabex.innosvet.fragment.costs

import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf

import app.consumption.ConsumptionHistory
import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import app.helpers.formatSignedAmount
import app.helpers.parseTimestamp
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.Consumption
import cz.mitabex.innosvet.api.Response.SensorMixSet
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.billing.ChangeDepositFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.view.ChartView
import cz.mitabex.innosvet.view.ProgressView

import kotlinx.android.synthetic.main.fragment_costs.*

import kotlin.math.abs

class CostsFragment : BaseContractViewModelFragment<ContractViewModel>() {
    private var chartData: ConsumptionHistory? = null
    private var itemList: List<ZBBPSViewList>? = null
    private var valueList: List<SensorMixSet>? = null
    /**
     * Assigned only in the deposit billing observer; the deposit button's click handler reads it.
     */
    private lateinit var depositBillingView: BillingView
    private var consumption: Consumption? = null

    override fun createViewModel() = ContractViewModel()

    override fun updateContent() {
        // SENZOR_ACTIVE must be non-null here; showDropdown also makes onResume show the toolbar
        // again.
        if (contract.SENZOR_ACTIVE!!) {
            showDropdown = true
            mainActivity?.showToolbar()
        } else {
            mainActivity?.hideToolbar()
        }
        chart_view.setFlags(true, contract.isGas())
        progress_primary.setColorSecondary(if (contract.isGas()) R.color.blue else R.color.violet)
        // Clearing the three cached results makes bindContent wait for fresh data from every load
        // before it draws anything.
        chartData = null
        itemList = null
        valueList = null
        contentContainer.visibility = View.GONE
        showProgress()
        appViewModel?.getContractSet(contract)?.observe(viewLifecycleOwner) {
            when {
                it.isLoading -> {
                    contentContainer.visibility = View.GONE
                    showProgress()
                }
                // The contract STATUS decides in loadContractData whether the other three loads
                // start at all.
                it.isSuccess -> loadContractData(it.data!!.getData()!!.STATUS)
                else -> {
                    hideProgress()
                    reportError(it.exception)
                }
            }
        }
    }

    private fun loadContractData(status: String?) {
        // When checkContactStatus returns false, nothing is loaded and the progress indicator
        // stays visible.
        if (checkContactStatus(status)) {
            appViewModel?.getConsumption(contract.contractId)
                    ?.observe(viewLifecycleOwner) {
                        when {
                            it.isLoading -> {
                                contentContainer.visibility = View.GONE
                                showProgress()
                            }
                            it.isSuccess -> {
                                val consumptionData = it.data!!
                                // The first result is taken as the current consumption record, so
                                // an empty result list throws here.
                                consumption = consumptionData.getResults()!![0]
                                chartData = ConsumptionHistory.factory.fromResponse(consumptionData, cumulative = false, createdAt = System.currentTimeMillis())
                                bindContent()
                            }
                            else -> reportError(it.exception)
                        }
                    }

            // Loading and other non-success, non-error states are ignored here; only the
            // consumption load toggles the progress indicator.
            appViewModel?.getDepositBilling(contract.CONTRACT_ID!!)?.observe(viewLifecycleOwner) {
                when {
                    it.isSuccess -> {
                        depositBillingView = it.data!!.getData()!!
                        itemList = depositBillingView.ZBBPSViewListSet!!.results!!
                        bindContent()
                    }
                    it.isError -> reportError(it.exception)
                }
            }

            appViewModel?.getSensorMix(contract.CONTRACT_ID!!)?.observe(viewLifecycleOwner) {
                when {
                    it.isSuccess -> {
                        valueList = it.data!!.getResults()
                        bindContent()
                    }
                    it.isError -> reportError(it.exception)
                }
            }
        }
    }

    private fun bindContent() {
        // This gate is reached once per success callback; only the call that completes the set of
        // three values renders.
        if (chartData != null && itemList != null && valueList != null) {
            contentContainer.visibility = View.VISIBLE
            hideProgress()
            with(chartData!!) {
                val billingStart = beginTimestamp
                val billingEnd = endTimestamp
                val costsLabel = getString(R.string.common_kc)

                val rangeString = ValueFormatter.formatLongDate(beginTimestamp) + " - " + ValueFormatter.formatLongDate(endTimestamp)
                text_range.text = rangeString
                chart_view.setData(consumptionMonthsCostsValues, consumptionMonthsCostsAdvanceValues, this, false)
                chart_view.refreshChart()

                var balance: Float
                consumption!!.apply {
                    // BetwrtTotal is read outside the try, so a missing total is not absorbed by
                    // the catch below.
                    balance = BetwrtTotal!!.toFloat()
                    try {
                        val state = consumptionAddInfoSet!![0]!!.CALC_CONS_ART_EVAL

                        // With an active sensor, the reading date comes from the last sensor
                        // entry, otherwise from the last entry of any kind; if no entry matches,
                        // last throws and the catch hides the banner.
                        val readingDate = DateUtils2.parseMillis((if (contract.SENZOR_ACTIVE!!) valueList!!.last { it.isSensor } else valueList!!.last()).DATUM)
                        showContactStatus(state, readingDate)
                        txtBillingValue.visibility = View.VISIBLE
                        billingContainer.visibility = View.VISIBLE
                        // The sign of the balance picks the banner: 0 hides it, -350 shows the
                        // overpayment text with no background, and 420 shows the unpaid text on
                        // the accent colour.
                        when {
                            balance == 0f -> billingContainer.visibility = View.GONE
                            balance < 0 -> {
                                billingContainer.setBackgroundResource(0)
                                text_deposit_title.text = getString(R.string.page_dashboard_overpayment, ValueFormatter.formatLongDate(DateUtils2.parseMillis(Endabrpe)))
                                btnMore.setText(R.string.page_costs_more_overpayment)
                            }
                            else -> {
                                billingContainer.setBackgroundResource(R.color.colorAccent)
                                text_deposit_title.text = getString(R.string.page_dashboard_unpaid_balance, ValueFormatter.formatLongDate(DateUtils2.parseMillis(Endabrpe)))
                                btnMore.setText(R.string.page_costs_more_unpaid)
                            }
                        }
                        txtBillingValue.text = BetwrtTotal.orEmpty().formatSignedAmount()
                    } catch (ignored: Exception) {
                        billingContainer.visibility = View.GONE
                    }
                }


                // Deposits are summed from billing items whose FAEDN timestamp falls inside the
                // chart's billing range, both ends included.
                var deposit = 0f
                for (billingItem in itemList!!) {
                    if (billingItem.FAEDN!!.parseTimestamp() >= billingStart && billingItem.FAEDN!!.parseTimestamp() <= billingEnd) {
                        deposit += billingItem.BETRW_TOT!!.toFloat()
                    }
                }

                // Estimated spending is the balance plus the deposits: with 6000 deposited, a
                // balance of -500 gives 5500, while a balance of 800 gives 6800.
                val expense: Float = (balance + deposit)

                with(progress_primary) {
                    setTitle(R.string.page_cost_estimate)
                    with(progress_secondary) {
                        setTitle(R.string.page_cost_predefined)
                        showBottomValues()


                        // The primary bar always shows the deposit total in green, with the
                        // deposit as both its value and its maximum.
                        progress_primary.setColorPrimary(R.color.colorGreen)
                        progress_primary.setConsumptionWithMax(deposit, costsLabel)
                        progress_primary.setPrimaryProgress(deposit.toInt())

                        setLegendRes(R.string.page_cost_all, if (contract.isGas()) R.drawable.circle_blue_small else R.drawable.circle_violet_small)
                        setLegendPrimaryRes(R.string.page_cost_deposits, R.drawable.circle_primary)
                        //SPEND VS PREPAID
                        if (deposit > expense) {
                            progress_primary.setSecondaryProgress(expense.toInt())

                            setConsumptionWithMax(deposit, costsLabel)
                            setPrimaryProgress(deposit.toInt())

                            progress_primary.setConsumption(abs(expense - deposit), costsLabel)

                            setColorPrimary(R.color.colorPrimaryPermanent)
                            setLegendSecondaryRes(R.string.page_cost_prepaid_estimated, R.drawable.circle_green)
                            hideConsumption()
                        } else {
                            progress_primary.setSecondaryProgress(deposit.toInt())
                            progress_primary.hideConsumption()

                            setConsumptionWithMax(expense, costsLabel)
                            setPrimaryProgress(expense.toInt())
                            setSecondaryProgress(deposit.toInt())


                            setConsumption(abs(expense - deposit), costsLabel)

                            setColorPrimary(R.color.colorAccent)
                            setColorSecondary(R.color.colorPrimaryPermanent)
                            setLegendSecondaryRes(R.string.page_cost_unpaid_estimated, R.drawable.circle_accent)
                        }
                    }
                    // This call targets progress_primary, because the inner with block has already
                    // closed; the secondary bar's left value is set just below.
                    setLeftValue(expense, costsLabel)
                }
                progress_secondary.setLeftValue(deposit, costsLabel)

                // A positive difference means spending is above deposits and a negative one means
                // deposits exceed it; the same numbers go to screen tracking and to user
                // properties.
                val balanceDifference = expense - deposit
                trackScreen(bundleOf(
                    "estimate" to expense,
                    "deposits" to deposit,
                    "balance" to balanceDifference
                ))
                analytics.setUserProperty("BillingBalance", balanceDifference.toString())
                analytics.setUserProperty("BillingEstimate", expense.toString())
            }
        }
    }

    override fun initViewModelState() {}

    override fun initViews() {
        button_deposit.setClickAction {
            when {
                // A BBP_NO_MOD value of "X" blocks deposit changes and shows the server-supplied
                // message instead.
                depositBillingView.BBP_NO_MOD == "X" -> showMessageWithTitle(depositBillingView.BBP_NO_MOD_MSG!!, getString(R.string.page_deposit_change_forbidden))
                // Otherwise, and only once the billing items are loaded, the first item opens the
                // deposit change screen.
                itemList != null -> {
                    val item = itemList!!.first()
                    val args = bundleOf(
                        ParamKey.CONTRACT.name to contract,
                        ParamKey.BILLING.name to depositBillingView,
                        ParamKey.DATA.name to item
                    )
                    openFragment(ChangeDepositFragment(), args, button_deposit)
                }
            }
        }
        btnMore.setClickAction {
            // The button gets the shared container transition name before it is used as the shared
            // element of the transition.
            btnMore.transitionName = BaseFragment.containerTransitionName
            val args = bundleOf(
                ParamKey.CONTRACT.name to contract,
                ParamKey.DATA.name to chartData,
                ParamKey.ITEM.name to itemList,
                ParamKey.VALUE.name to valueList,
                ParamKey.BILLING.name to consumption
            )
            openFragment(CostsMoreInfoFragment(), args, it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index 0 of the navigation is marked selected whenever this screen's view is created.
        mainActivity?.selectNavigationItem(0)
        chart_view.setTitle(R.string.page_costs_chart_title)
    }

    override fun onResume() {
        super.onResume()
        if (showDropdown) {
            mainActivity?.showToolbar()
        }
    }

    override fun isContainerClickable() = true

    override fun getLayoutResId() = R.layout.fragment_costs

    override fun getTitleResId() = R.string.page_costs_title

    /**
     * Automatic screen logging is off; bindContent calls trackScreen itself, with the cost figures
     * attached.
     */
    override fun shouldLogScreen() = false
}
