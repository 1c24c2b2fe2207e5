/*
 * Shows one month of meter readings as a page inside a ConsumptionDetailFragment parent, which
 * supplies the reading details and handles moving between pages. newInstance stores the page index
 * and page count as arguments. onViewCreated reads them, takes the details from the parent, and
 * waits for the host's selected contract before it fills the list, header colours and month label.
 * ReadingAdapter sends delete and edit actions back through onDelete and onEdit, so those need the
 * contract observer to have run first.
 */
package cz.mitabex.innosvet.fragment.consumption

import app.adapters.ReadingAdapter
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.consumption.ConsumptionDetails
import app.consumption.ReadingEntry
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import dialog.ConfirmCallback
import app.factory.ViewModelFactory
import app.helpers.ValueFormatter
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_consumption_month.*
import app.viewmodel.ContractViewModel
import java.util.Calendar

class ConsumptionMonthFragment : BaseFragment(), ReadingAdapter.ReadingActionListener {

    /**
     * Month offset added to the first reading's month. Page 0 hides the back arrow and page
     * count-1 hides the next arrow.
     */
    private var page: Int = 0
    /**
     * Total number of pages, taken from the arguments; it is only used to hide the next arrow on
     * the last page.
     */
    private var count: Int = 0

    /**
     * Key into getReadingsByMonth in the form "<zero-based month>_<year>". It is rebuilt each time
     * the selected contract emits.
     */
    private var monthKey: String? = null

    /**
     * Both fields are set in onViewCreated, but contract is only set once the selected contract
     * emits a non-null value. Calling onDelete or onEdit before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var meterReadings: ConsumptionDetails
    private lateinit var contract: Contract

    override val titleResId: Int
        get() = R.string.page_consumption_detail_title

    /**
     * Created lazily with the fragment as its scope. Only the remote path of onDelete uses it.
     */
    val viewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory {
                ContractViewModel()
            }
        ).get(ContractViewModel::class.java)
    }

    override val layoutResId: Int
        get() = R.layout.fragment_consumption_month

    override fun initViews() {
        // Both arrows hand paging to the parent. The cast throws ClassCastException if the
        // fragment is hosted anywhere else.
        setClickAction(ivBack) {
            (parentFragment as ConsumptionDetailFragment).showPreviousPage()
        }

        setClickAction(ivNext) {
            (parentFragment as ConsumptionDetailFragment).showNextPage()
        }
    }

    override fun onDelete(item: ReadingEntry) {
        val round = true
        val date = ValueFormatter.formatDotDate(item.timestamp)

        // Gas contracts use cubic metres and every other contract uses kWh.
        val unit = context!!.getString(if (contract.isGas()) R.string.common_m3 else R.string.common_kwh)

        // With two tariffs, the VT line shows initialValue and the NT line shows consumption. With
        // one tariff, only value is shown. All amounts are rounded.
        val message = if (meterReadings.hasTwoTariffs()) {
            "Datum " + date + "<br><br><small>VT</small> " +
                    ValueFormatter.formatAmount(item.initialValue, round) +
                    " <small>" + unit + "<br>" +
                    "<small>NT</small> " +
                    ValueFormatter.formatAmount(item.consumption, round) +
                    " <small>" + unit
        } else {
            "Datum " + date + "<br><br>" +
                    ValueFormatter.formatAmount(item.value, round) +
                    " <small>" + unit
        }

        // Html.fromHtml followed by toString turns the br tags into line breaks and drops the
        // small styling, so the dialog receives plain text.
        showConfirmDialog(
            message = Html.fromHtml(message).toString(),
            title = getString(R.string.page_consumtion_detail_remove_reading),
            confirm = "Ano",
            callback = object : ConfirmCallback {
                override fun onConfirm() {
                    // A local contract deletes the reading object directly. Then it goes back to
                    // the existing detail fragment and pushes a new one, so the list is built
                    // again.
                    if (contract.isLocal) {
                        item.reading?.delete()
                        navigator?.navigateBackTo(ConsumptionDetailFragment::class.java.simpleName)
                        navigate(ConsumptionDetailFragment(), false)
                    } else {
                        // The value is cut to a whole number before it is sent, so 1234.9 becomes
                        // "1234". The last flag is true only when STATUS equals "V".
                        viewModel.submitReading(
                            item.value.toLong().toString(),
                            contract.contractId,
                            item.timestamp,
                            contract.STATUS == "V"
                        ).observe(viewLifecycleOwner, Observer {
                            if (it.isLoading) {
                                showProgress()
                            } else if (it.isSuccess) {
                                hideProgress()
                                // The host caches are cleared before the new
                                // ConsumptionDetailFragment is created.
                                navigationHost?.clearCaches()
                                navigator?.navigateBackTo(ConsumptionDetailFragment::class.java.simpleName)
                                navigate(ConsumptionDetailFragment(), false)
                            } else if (it.isError) {
                                hideProgress()
                                reportError(it.exception)
                            }
                        })
                    }
                }
            }
        )
    }

    override fun onEdit(item: ReadingEntry) {
        // The reading goes through newInstance, and the contract is passed in a bundle under the
        // name of ParamKey.CONTRACT.
        val fragment = EditReadingFragment.newInstance(item)
        val paramBundle = bundleOf(
            ParamKey.CONTRACT.name to contract
        )

        openFragment(fragment, paramBundle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was not created through newInstance, because arguments would be
        // null.
        page = arguments!!.getInt("page")
        count = arguments!!.getInt("count")
        // The parent must already have loaded its details when this page is created, otherwise the
        // !! throws.
        meterReadings = (parentFragment as ConsumptionDetailFragment).details!!

        navigationHost?.selectedContract?.observe(viewLifecycleOwner, Observer {
            // A null emission is ignored, which leaves the previous contract and views as they
            // were.
            if (it == null) return@Observer
            contract = it
            val unit: String
            if (contract.isEl()) {
                unit = getString(R.string.common_kwh)
            } else {
                unit = getString(R.string.common_m3)
            }

            vState.text = getString(R.string.page_consumtion_detail_state) + " " + unit

            // Only electricity contracts recolour the header and arrows; any other contract keeps
            // the layout's default colours.
            if (contract.isEl()) {
                vLayoutTop.setBackgroundColor(resources.getColor(R.color.violet))
                vLogo.setImageResource(R.drawable.ic_el)
                ivBack.setImageResource(R.drawable.ic_back_violet)
                ivNext.setImageResource(R.drawable.ic_next_violet)
            }

            val startReading = meterReadings.startReading
            // With no first reading, the current time is the base, so page 0 shows the current
            // month.
            val timestamp = startReading?.timestamp ?: System.currentTimeMillis()
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            // Calendar carries into the year. A first reading in month 11 with page 1 gives key
            // "0_<year+1>".
            calendar.add(Calendar.MONTH, page)
            // Readings are grouped by zero-based month and year
            monthKey = "${calendar.get(Calendar.MONTH)}_${calendar.get(Calendar.YEAR)}"

            // A month with no key shows the no-data text and hides the daily label. A key holding
            // an empty list also shows the no-data text.
            if (meterReadings.getReadingsByMonth().containsKey(monthKey!!)) {
                vListReadings.adapter = ReadingAdapter(
                    meterReadings.getReadingsByMonth()[monthKey!!],
                    this@ConsumptionMonthFragment,
                    contract
                )
                if (vListReadings.adapter != null && vListReadings.adapter!!.itemCount == 0) {
                    txtNoData.visibility = View.VISIBLE
                } else {
                    // Throws if SENZOR_ACTIVE is null.
                    txtDailyConsumptionLabalel.visibility = if (contract.SENZOR_ACTIVE!!) View.VISIBLE else View.GONE
                }
            } else {
                txtNoData.visibility = View.VISIBLE
                txtDailyConsumptionLabalel.visibility = View.GONE
            }

            val months = resources.getStringArray(R.array.months)
            // The months array is indexed by the zero-based Calendar month, so it needs at least
            // twelve entries in calendar order.
            val month = months[calendar.get(Calendar.MONTH)]
            val year = calendar.get(Calendar.YEAR)
            txtDate.text = "$month $year"
        })

        // The arrows depend only on page and count; with a count of 1, both are hidden.
        if (page == 0) {
            ivBack.setVisibility(View.GONE)
        }
        if (page == count - 1) {
            ivNext.setVisibility(View.GONE)
        }


        if (page == 0) {
            ivBack.visibility = View.GONE
        }
        if (page == count - 1) {
            ivNext.visibility = View.GONE
        }


        vListReadings.layoutManager = LinearLayoutManager(activity)
        vListReadings.itemAnimator = DefaultItemAnimator()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The keys "page" and "count" must match the ones read in onViewCreated.
         */
        fun newInstance(page: Int, count: Int): ConsumptionMonthFragment {
            val fragment = ConsumptionMonthFragment()
            val args = Bundle()
            args.putInt("page", page)
            args.putInt("count", count)

            fragment.arguments = args
            return fragment
        }
    }
}
