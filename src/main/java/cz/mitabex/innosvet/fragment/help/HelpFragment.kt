/*
 * Shows a list of help pages and opens a detail screen for the chosen one. createPages builds a
 * fixed list of HelpItem entries from string resource ids. onViewCreated hands that list to a
 * HelpAdapter, with this fragment as its click listener. onItemClick packs the tapped item into a
 * bundle for HelpDetailFragment. When the fragment starts with arguments, onViewCreated also jumps
 * straight to the detail of the page at the given index, so the tap path and the jump both depend
 * on the order from createPages.
 */
package cz.mitabex.innosvet.fragment.help

import app.adapters.HelpAdapter
import app.adapters.ItemListAdapter
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.consumption.HelpItem
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_recyclerview.*

class HelpFragment : BaseFragment(), ItemListAdapter.Listener<HelpItem> {

    // The page list in createPages is indexed by position from arguments in onViewCreated, so
    // reordering or removing pages changes which page an index opens.
    // Each group takes a title, then headings and paragraphs, then optionally bullet headings and
    // bullet texts. Where headings are given they pair one-to-one with paragraphs (5/5, 2/2);
    // pages without headings pass an empty array. Bullet headings and texts also pair (6/6).
    private fun createPages(): List<HelpItem> {
        // createPages returns 12 pages, so valid indexes are 0 to 11. setExtras is chained on the
        // consumption-place and consumption-overview pages, and its result is what goes into the
        // list. Its arrays hold one bold-text resource per paragraph (1 for 1, 2 for 2). The
        // control-reading page uses its first heading id as its title, so editing that string
        // changes both the title and the first heading.
        return arrayListOf(
            HelpItem(
                R.string.page_help_mitabexAccount_title,
                arrayOf(
                    R.string.page_help_mitabexAccount_heading1,
                    R.string.page_help_mitabexAccount_heading2,
                    R.string.page_help_mitabexAccount_heading3,
                    R.string.page_help_mitabexAccount_heading4,
                    R.string.page_help_mitabexAccount_heading5
                ),
                arrayOf(
                    R.string.page_help_mitabexAccount_paragraph1,
                    R.string.page_help_mitabexAccount_paragraph2,
                    R.string.page_help_mitabexAccount_paragraph3,
                    R.string.page_help_mitabexAccount_paragraph4,
                    R.string.page_help_mitabexAccount_paragraph5
                )
            ),
            HelpItem(
                R.string.page_help_consumptionPlace_title,
                arrayOf(),
                arrayOf(R.string.page_help_consumptionPlace_paragraph1)
            ).setExtras(
                arrayOf(R.string.page_help_consumptionPlace_paragraph1_boldTexts)
            ),
            HelpItem(
                R.string.page_help_consumptionOverview_title,
                arrayOf(),
                arrayOf(
                    R.string.page_help_consumptionOverview_paragraph1,
                    R.string.page_help_consumptionOverview_paragraph2
                ),
                arrayOf(
                    R.string.page_help_consumptionOverview_bulletHeading1,
                    R.string.page_help_consumptionOverview_bulletHeading2,
                    R.string.page_help_consumptionOverview_bulletHeading3,
                    R.string.page_help_consumptionOverview_bulletHeading4,
                    R.string.page_help_consumptionOverview_bulletHeading5,
                    R.string.page_help_consumptionOverview_bulletHeading6
                ),
                arrayOf(
                    R.string.page_help_consumptionOverview_bulletText1,
                    R.string.page_help_consumptionOverview_bulletText2,
                    R.string.page_help_consumptionOverview_bulletText3,
                    R.string.page_help_consumptionOverview_bulletText4,
                    R.string.page_help_consumptionOverview_bulletText5,
                    R.string.page_help_consumptionOverview_bulletText6
                )
            ).setExtras(
                arrayOf(
                    R.string.page_help_consumptionOverview_paragraph1_boldTexts,
                    R.string.page_help_consumptionOverview_paragraph2_boldTexts
                )
            ),
            HelpItem(
                R.string.page_help_consumptionState_title,
                arrayOf(
                    R.string.page_help_consumptionState_heading1,
                    R.string.page_help_consumptionState_heading2
                ),
                arrayOf(
                    R.string.page_help_consumptionState_paragraph1,
                    R.string.page_help_consumptionState_paragraph2
                )
            ),
            HelpItem(
                R.string.page_help_sensor_title,
                arrayOf(),
                arrayOf(R.string.page_help_sensor_paragraph1)
            ),
            HelpItem(
                R.string.page_help_consumptionMeters_title,
                arrayOf(),
                arrayOf(R.string.page_help_consumptionMeters_paragraph1)
            ),
            HelpItem(
                R.string.page_help_paymentsOverview_title,
                arrayOf(),
                arrayOf(R.string.page_help_paymentsOverview_paragraph1)
            ),
            HelpItem(
                R.string.page_help_onlinePayment_title,
                arrayOf(),
                arrayOf(R.string.page_help_onlinePayment_paragraph1)
            ),
            HelpItem(
                R.string.page_help_technicalIssue_title,
                arrayOf(),
                arrayOf(R.string.page_help_technicalIssue_paragraph1)
            ),
            HelpItem(
                R.string.page_help_billingTerm_title,
                arrayOf(),
                arrayOf(R.string.page_help_billingTerm_paragraph1)
            ),
            HelpItem(
                R.string.page_help_controlReading_heading1,
                arrayOf(
                    R.string.page_help_controlReading_heading1,
                    R.string.page_help_controlReading_heading2,
                    R.string.page_help_controlReading_heading3,
                    R.string.page_help_controlReading_heading4,
                    R.string.page_help_controlReading_heading5
                ),
                arrayOf(
                    R.string.page_help_controlReading_paragraph1,
                    R.string.page_help_controlReading_paragraph2,
                    R.string.page_help_controlReading_paragraph3,
                    R.string.page_help_controlReading_paragraph4,
                    R.string.page_help_controlReading_paragraph5
                )
            ),
            HelpItem(
                R.string.page_addInitialReading_multiplier,
                arrayOf(),
                arrayOf(R.string.page_help_multiplier_paragraph1)
            )
        )
    }

    // Reached through the listener this fragment passes to HelpAdapter in onViewCreated, with the
    // tapped page and its row view.
    override fun onItemClick(item: HelpItem, view: View) {
        // bundleOf accepts only types a Bundle can hold and throws IllegalArgumentException
        // otherwise, so HelpItem must stay a type it supports.
        val bundle = bundleOf(ParamKey.ITEM.name to item)
        // Uses the same key and value type as the direct jump in onViewCreated, so
        // HelpDetailFragment gets a HelpItem under ParamKey.ITEM.name by either route.
        openFragment(HelpDetailFragment(), bundle, view)
    }

    // Required by ItemListAdapter.Listener; calling it has no effect here.
    override fun onAddClick(view: View) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitleResId(): Int = R.string.page_help_title

    override fun getLayoutResId(): Int = R.layout.fragment_recyclerview

    // The pages are built once and the same list serves both the adapter and the index lookup
    // below, so a tapped row and an argument index refer to the same order.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // mainActivity may be null, in which case the up arrow setting is skipped without error.
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val list = createPages()
        // Passing this as the listener routes row clicks to onItemClick.
        recyclerView.adapter = HelpAdapter(list,this)
        // The pages are built synchronously from resource ids, so nothing is left to load once the
        // adapter is set.
        hideProgress()
        // An index passed in the arguments opens that help page directly
        arguments?.let {
            // getInt returns 0 when ITEM is missing, so an arguments bundle without it opens the
            // first page. A value below 0 or above 11 makes list[item] throw
            // IndexOutOfBoundsException.
            val item = it.getInt(ParamKey.ITEM.name)
            // The index is swapped for the HelpItem itself, so the detail fragment receives the
            // same bundle shape as after a tap.
            val bundle = bundleOf(ParamKey.ITEM.name to list[item])
            navigate(HelpDetailFragment(),bundle,false)
        }
    }

    // The views are set up in onViewCreated, so there is nothing to do here.
    override fun initViews() {

    }
}
