/*
 * Shows consumption month by month in a ViewPager2. updateContent clears details. For a remote
 * contract it then observes the sensor mix, and for a local one it builds details from the local
 * supply point. populateViewPager then sizes the pager to the month count and opens the last month
 * that has readings. The toolbar is shown only for contracts with an active sensor, and onResume
 * shows it again after the fragment resumes.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.view.View
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.R.id as ViewIds
import app.adapters.ConsumptionPagerAdapter
import app.consumption.ConsumptionDetails
import java.util.Calendar

/**
 * Fragment for display of consumption details
 */
class ConsumptionDetailFragment : BaseContractViewModelFragment<ContractViewModel>() {

    /**
     * Stays null until data has been built; populateViewPager does nothing while it is null.
     */
    var details: ConsumptionDetails? = null

    override val isContainerClickable: Boolean
        get() = true

    private fun populateViewPager() {
        if (details == null) return
        hideProgress()
        val max: Int
        requireView().findViewById<ViewPager2>(ViewIds.viewPager).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(ViewIds.contentContainer).visibility = View.VISIBLE
        // Keeps at least one page, even when monthCount is 0 or negative.
        max = Math.max(1, details!!.monthCount)
        // Months are counted from the month of the start reading, or from the current month when
        // there is none.
        val start = Calendar.getInstance()
        if (details!!.startReading != null) {
            start.timeInMillis = details!!.startReading!!.timestamp
        }
        // Moving to the first day of the month keeps day-of-month clamping out of the
        // month-by-month stepping below.
        start.set(Calendar.DAY_OF_MONTH, 1)
        // open the page of the last month that has readings
        var idx = 0
        val nonEmpty = details!!.getReadingsByMonth()
        for (i in 0 until max) {
            // The key is the zero-based Calendar month plus the year, so March 2023 gives
            // "2_2023". Example: with max 3 and readings only in the first two months, idx ends at
            // 1.
            val key = start[Calendar.MONTH].toString() + "_" + start[Calendar.YEAR]
            if (nonEmpty.containsKey(key) && !nonEmpty[key]!!.isEmpty()) {
                idx = i
            }
            start.add(Calendar.MONTH, 1)
        }
        val viewPager = requireView().findViewById<ViewPager2>(ViewIds.viewPager)
        viewPager.isSaveFromParentEnabled = false
        // Keeps one page on each side of the current one alive. The jump to idx below uses no
        // animation, so the pager opens directly on that month.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = ConsumptionPagerAdapter(this, max, contract, details!!)
        viewPager.invalidate()
        viewPager.setCurrentItem(idx, false)
    }

    override fun updateContent() {
        details = null
        requireView().findViewById<ViewPager2>(ViewIds.viewPager).visibility = View.GONE
        // Remote data arrives asynchronously: loading shows progress, success builds details with
        // the current time, and failure hides progress and reports the error. Local contracts need
        // a non-null localSupplyPoint.
        if (!contract.isLocal) {
            appViewModel?.getSensorMix(contract.contractId)?.observe(viewLifecycleOwner,{
                if (it.isLoading) {
                    showProgress()
                } else if (it.isSuccess) {
                    requireView().findViewById<LinearLayout>(ViewIds.contentContainer).visibility = View.VISIBLE
                    details = ConsumptionDetails.fromSensorMix(it.data!!, System.currentTimeMillis())
                    populateViewPager()
                } else {
                    hideProgress()
                    reportError(it.exception)
                }
            })

        } else {
            details = ConsumptionDetails.forSupplyPoint(contract.localSupplyPoint!!)
            populateViewPager()
        }

        // SENZOR_ACTIVE must be non-null. isShowDropdown is never reset in this class, so once it
        // is set, onResume keeps showing the toolbar.
        if (contract.SENZOR_ACTIVE!!) {
            isShowDropdown = true
            mainActivity?.showToolbar()
        } else {
            mainActivity?.hideToolbar()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isShowDropdown) {
            mainActivity?.showToolbar()
        }
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    override fun initViewModelState() {}
    override fun initViews() {}
    /**
     * ViewPager2 clamps the index to the page range, so a call on the last page leaves the pager
     * where it is; the same holds for showPreviousPage on the first page.
     */
    fun showNextPage() {
        val viewPager = requireView().findViewById<ViewPager2>(ViewIds.viewPager)
        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
    }

    fun showPreviousPage() {
        val viewPager = requireView().findViewById<ViewPager2>(ViewIds.viewPager)
        viewPager.setCurrentItem(viewPager.currentItem - 1, true)
    }

    override val layoutResId: Int
        get() = R.layout.fragment_consumption_detail

    override val titleResId: Int
        get() = R.string.page_consumption_detail_title
}
