/*
 * Feeds a ViewPager2 with monthCount pages, one ConsumptionMonthFragment each. Each page is built
 * from only its own position and the total month count.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.consumption.ConsumptionMonthFragment
import app.consumption.ConsumptionDetails

class ConsumptionPagerAdapter(fragment: Fragment, private val monthCount: Int, account: Contract, details: ConsumptionDetails): FragmentStateAdapter(fragment) {
    override fun getItemCount() = monthCount

    override fun createFragment(position: Int) = ConsumptionMonthFragment.newInstance(position, monthCount)
}
