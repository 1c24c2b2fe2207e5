/*
 * Shows the billing summary for the current contract by combining three requests made through the
 * navigation host: consumption, deposit billing and sensor mix data. updateContent clears the four
 * cached fields and then observes each request. Every successful response stores its part and
 * calls bindContent, which does nothing until the billing history, deposit list and sensor mix
 * list are all present. The screen is therefore drawn once, when the last of the three arrives, in
 * whatever order they come. It shows the billing interval, an overpaid or unpaid state with its
 * due date, and the signed balance, with links to the payment history and a help page.
 */
package cz.mitabex.innosvet.fragment.costs

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.consumption.ConsumptionHistory
import app.consumption.HelpItem
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Consumption
import cz.mitabex.innosvet.api.Response.ConsumptionResponse
import cz.mitabex.innosvet.api.Response.DepositBillingViewResponse
import cz.mitabex.innosvet.api.Response.SensorMixSet
import cz.mitabex.innosvet.api.Response.SensorMixSetResponse
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.help.HelpDetailFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import app.helpers.formatSignedAmount
import app.helpers.parseTimestamp
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_costs_more.*
import repository.Resource
import app.viewmodel.ContractViewModel

class CostsMoreInfoFragment : BaseContractViewModelFragment<ContractViewModel>() {

    override val layoutResId: Int = R.layout.fragment_costs_more
    override val titleResId: Int = R.string.page_costs_title
    override val isContainerClickable: Boolean = false

    /**
     * Cached response parts, all reset to null by updateContent so that results from an earlier
     * load cannot mix with a new one. consumption and billing are set together from the same
     * response, which is why bindContent checks only billing.
     */
    private var consumption: Consumption? = null
    private var billing: ConsumptionHistory? = null
    private var zbbpsViewList: List<ZBBPSViewList>? = null
    private var sensorMixSets: List<SensorMixSet>? = null

    /**
     * Called after each response; the null check makes it a no-op until the last of the three
     * requests has succeeded.
     */
    private fun bindContent() {
        if (billing == null || zbbpsViewList == null || sensorMixSets == null) {
            return
        }
        contentContainer.visibility = View.VISIBLE
        hideProgress()
        val dateFrom = billing!!.beginTimestamp
        val dateTo = billing!!.endTimestamp
        val currency = getString(R.string.common_kc)
        txtDateInterval.text = String.format(
            "%s - %s",
            ValueFormatter.formatLongDate(billing!!.beginTimestamp),
            ValueFormatter.formatLongDate(billing!!.endTimestamp)
        )
        // Signed balance of the period, where below zero means overpaid and above zero means still
        // owed; a value of -120.50 becomes -120.5f and selects the overpayment branch.
        val balance = consumption!!.BetwrtTotal!!.toFloat()
        // If anything in this block throws, the billing container is hidden instead of the screen
        // crashing. Examples are an empty consumptionAddInfoSet, or no sensor entry while the
        // sensor is active, since last with a predicate throws when nothing matches.
        try {
            val addInfo = consumption!!.consumptionAddInfoSet!![0]!!
            val state = addInfo.CALC_CONS_ART_EVAL
            // newest entry; only sensor readings count while the sensor is active
            val lastMix = if (contract.SENZOR_ACTIVE!!) {
                sensorMixSets!!.last { it.isSensor }
            } else {
                sensorMixSets!!.last()
            }
            val mixDate = DateUtils2.parseMillis(lastMix.DATUM)
            // All billing views are set visible first because the zero-balance branch hides three
            // of them, and a later bind must not inherit that.
            txtBillingValue.visibility = View.VISIBLE
            billingContainer.visibility = View.VISIBLE
            txtBillingDescription.visibility = View.VISIBLE
            txtBillingTitle.visibility = View.VISIBLE
            when {
                // Nothing owed either way, e.g. 0: only the amount itself stays visible.
                balance == 0f -> {
                    billingContainer.visibility = View.GONE
                    txtBillingDescription.visibility = View.GONE
                    txtBillingTitle.visibility = View.GONE
                }
                balance < 0 -> {
                    //overpayment
                    billingContainer.setBackgroundResource(0)
                    txtBillingNote.text = null
                    txtBillingTitle.setText(R.string.page_cost_prepaid)
                    txtBillingDueDate.text = getString(
                        R.string.page_dashboard_overpayment,
                        ValueFormatter.formatLongDate(
                            DateUtils2.parseMillis(
                                consumption!!.Endabrpe
                            )
                        )
                    )
                }
                else -> {
                    // Amounts above zero, e.g. 350, are highlighted in the accent color, with the
                    // due date taken from Endabrpe.
                    billingContainer.setBackgroundResource(R.color.colorAccent)
                    txtBillingTitle.setText(R.string.page_cost_unpaid)//balance due
                    txtBillingDueDate.text = getString(
                        R.string.page_dashboard_unpaid_balance,
                        ValueFormatter.formatLongDate(
                            DateUtils2.parseMillis(
                                consumption!!.Endabrpe
                            )
                        )
                    )
                    txtBillingNote.setText(R.string.page_cost_unpaid_more)
                }
            }
            //last info
            txtBillingValue.text = consumption!!.BetwrtTotal.orEmpty().formatSignedAmount()
        } catch (e: Exception) {
            billingContainer.visibility = View.GONE
        }

        // Sums BETRW_TOT over deposit entries whose FAEDN lies within the billing period, both
        // ends included, so an entry dated exactly endTimestamp still counts.
        var total = 0f
        for (p in zbbpsViewList!!) {
            if (p.FAEDN!!.parseTimestamp() >= dateFrom && p.FAEDN!!.parseTimestamp() <= dateTo) {
                total += p.BETRW_TOT!!.toFloat()
                // add payment
            }
        }

    }

    override fun initViews() {
        // The button gets the shared container transition name before opening, so the payment
        // history page can animate from it.
        btnDeposits.setClickAction { button ->
            btnDeposits.transitionName = BaseFragment.containerTransitionName
            openFragmentSharedElement(PaymentHistoryFragment(), button)
        }
        // Opens the generic help page with a HelpItem passed under ParamKey.ITEM, holding the
        // billing term title, no second entries and one paragraph.
        txtBillingTermNote.setClickAction {
            openFragment(
                HelpDetailFragment(), bundleOf(
                    ParamKey.ITEM.name to HelpItem(
                        R.string.page_help_billingTerm_title,
                        arrayOf(),
                        arrayOf(R.string.page_help_billingTerm_paragraph1)
                    )
                ), it
            )
        }
    }

    override fun updateContent() {
        consumption = null
        billing = null
        zbbpsViewList = null
        sensorMixSets = null
        // When checkContactStatus returns false, the fields stay cleared and no request starts, so
        // nothing is ever bound.
        if (!checkContactStatus(contract.STATUS)) return

        val consRq = navigationHost?.getConsumption(contract.contractId)
        // Only this request drives the loading state: it hides the content and shows progress
        // until bindContent reveals them. Any result that is neither loading nor success is
        // reported as an error.
        consRq?.observe(viewLifecycleOwner, Observer<Resource<ConsumptionResponse?>> { it1 ->
            if (it1.isLoading) {
                contentContainer.visibility = View.GONE
                showProgress()
            } else if (it1.isSuccess) {
                this@CostsMoreInfoFragment.consumption = it1.data!!.getResults()!![0]
                this@CostsMoreInfoFragment.billing =
                    ConsumptionHistory.factory.fromResponse(it1.data!!, false, System.currentTimeMillis())
                bindContent()
            } else {
                reportError(it1.exception)
            }
        })

        val zbbpsViewListRq = navigationHost?.getDepositBilling(contract.CONTRACT_ID!!)
        // Loading states of this request and of the sensor mix request are ignored, and only
        // explicit errors are reported.
        zbbpsViewListRq?.observe(viewLifecycleOwner, Observer<Resource<DepositBillingViewResponse?>> { it1 ->
            if (it1.isSuccess) {
                this@CostsMoreInfoFragment.zbbpsViewList =
                    it1.data!!.getData()!!.ZBBPSViewListSet!!.results!!
                bindContent()
            } else if (it1.isError) {
                reportError(it1.exception)
            }
        })
        val sensorMixRq = navigationHost?.getSensorMix(contract.CONTRACT_ID!!)
        sensorMixRq?.observe(viewLifecycleOwner, Observer<Resource<SensorMixSetResponse?>> { it1 ->
            if (it1.isSuccess) {
                this@CostsMoreInfoFragment.sensorMixSets = it1.data!!.getResults()
                bindContent()
            } else if (it1.isError) {
                reportError(it1.exception)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.selectNavigationItem(0)
    }

    override fun createViewModel() = ContractViewModel()

    override fun initObservers() {
    }

}
