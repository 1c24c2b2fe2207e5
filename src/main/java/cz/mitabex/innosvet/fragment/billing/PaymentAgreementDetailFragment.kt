/*
 * Shows one payment agreement as a column of rows in the container layout: one row per plan
 * detail, a total row, then one row per plan item, and tapping an item opens its own detail
 * screen. The agreement comes from the fragment arguments, or, while the navigation host holds a
 * documentKey, from the agreements the view model loads for the selected identity. fillDetailsData
 * runs before fillItemsData, so the total row sits above the items, and both read the agreement
 * field, which must be assigned first. Found views are kept in viewCache, which is emptied
 * whenever the view is destroyed.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Observer
import app.helpers.AppRater
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import cz.mitabex.innosvet.R.id as ViewIds
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

class PaymentAgreementDetailFragment :
    BaseViewModelFragment<BillingViewModel>() {


    /**
     * Set in onViewCreated, from either source, before any fill method runs; reading it earlier
     * throws because it is lateinit.
     */
    private lateinit var agreement: AgreementsResponse.Agreement

    /**
     * Maps a view id to the view found under the current root. It is created on first lookup and
     * emptied in onDestroyView, so no view from an old hierarchy is returned.
     */
    private var viewCache: HashMap<Int, View?>? = null


    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    override fun initViewModelState() {
        // No Live Data
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_agreement_detail
    }

    override fun getTitleResId(): Int {
        return R.string.page_agreements_detail_title
    }


    override fun initViews() {
//        No view initialization
    }


    /**
     * Appends one four-text row per detail and then always one total row, even when details is
     * null or empty. Rows are inflated against the container with attachToRoot false, so they take
     * its layout params, and are then added explicitly.
     */
    private fun fillDetailsData(details: List<AgreementsResponse.ZInstPlnDetail>?) {
        details?.forEach { detail ->
            val detailView = layoutInflater.inflate(
                R.layout.item_four_texts,
                findCachedView(ViewIds.container) as LinearLayout,
                false
            )
            detailView.findViewById<TextView>(ViewIds.firstText).text = detail.TEXT
            detailView.findViewById<TextView>(ViewIds.secondText).text =
                getString(R.string.page_dun_vs2, detail.ZZVARS)
            detailView.findViewById<TextView>(ViewIds.thirdText).text =
                getString(
                    R.string.page_agreement_duedate,
                    detail.FAEDN.formatDateOrEmpty()
                )
            // A null BETRO is formatted as an empty string, so the row is still shown.
            detailView.findViewById<TextView>(ViewIds.fourthText).text =
                detail.BETRO.orEmpty().formatAmountCzk()
            (findCachedView(ViewIds.container) as LinearLayout)
                .addView(detailView)
        }
        //Total summary

        val summaryView = layoutInflater.inflate(
            R.layout.item_two_big_texts,
            findCachedView(ViewIds.container) as LinearLayout,
            false
        )
        summaryView.findViewById<TextView>(ViewIds.firstBigText).text =
            getString(R.string.page_agreement_item_complete)
        // The total is the agreement's BETRW, not a sum of the detail rows; a null BETRW throws.
        summaryView.findViewById<TextView>(ViewIds.secondBigText).text =
            agreement.BETRW!!.formatAmountCzk()
        (findCachedView(ViewIds.container) as LinearLayout)
            .addView(summaryView)

    }

    /**
     * Appends one row per item after the detail and total rows; a null list adds nothing. Items
     * are put in order by the sort extension below before any row is inflated.
     */
    private fun fillItemsData(items: List<AgreementsResponse.ZInstPlnItem>?) {

        items?.sort()?.forEach { item ->
            val agreementItem = layoutInflater.inflate(
                R.layout.item_agreement_item,
                findCachedView(ViewIds.container) as LinearLayout,
                false
            )

            // Status picks the label and one colour shared by the state and amount texts: NU is
            // green, ND and ND+ are orange, NC and NC+ are light blue. The plus variants put OBETW
            // into the label and throw if it is null. Any other status keeps the layout's default
            // label and colours.
            when (item.STATUS) {
                "NU" -> {
                    agreementItem.findViewById<TextView>(ViewIds.itemState).text =
                        getString(R.string.page_agreement_detail_nu)
                    agreementItem.findViewById<TextView>(ViewIds.itemState).setTextColor(
                        resources.getColor(R.color.colorGreen)
                    )
                    agreementItem.findViewById<TextView>(ViewIds.itemAmount).setTextColor(
                        resources.getColor(R.color.colorGreen)
                    )
                }
                "ND" -> {
                    agreementItem.findViewById<TextView>(ViewIds.itemState).text =
                        getString(R.string.page_agreement_detail_nd)
                    agreementItem.findViewById<TextView>(ViewIds.itemState).setTextColor(
                        resources.getColor(R.color.orange)
                    )
                    agreementItem.findViewById<TextView>(ViewIds.itemAmount).setTextColor(
                        resources.getColor(R.color.orange)
                    )
                }
                "NC+" -> {
                    agreementItem.findViewById<TextView>(ViewIds.itemState).text =
                        getString(
                            R.string.page_agreement_detail_ncplus,
                            item.OBETW!!.formatAmountCzk()
                        )
                    agreementItem.findViewById<TextView>(ViewIds.itemState).setTextColor(
                        resources.getColor(R.color.blueLight)
                    )
                    agreementItem.findViewById<TextView>(ViewIds.itemAmount).setTextColor(
                        resources.getColor(R.color.blueLight)
                    )
                }
                "NC" -> {
                    agreementItem.findViewById<TextView>(ViewIds.itemState).text =
                        getString(R.string.page_agreement_detail_nc)
                    agreementItem.findViewById<TextView>(ViewIds.itemState).setTextColor(
                        resources.getColor(R.color.blueLight)
                    )
                    agreementItem.findViewById<TextView>(ViewIds.itemAmount).setTextColor(
                        resources.getColor(R.color.blueLight)
                    )
                }
                "ND+" -> {
                    agreementItem.findViewById<TextView>(ViewIds.itemState).text =
                        getString(
                            R.string.page_agreement_detail_ndplus,
                            item.OBETW!!.formatAmountCzk()
                        )
                    agreementItem.findViewById<TextView>(ViewIds.itemState).setTextColor(
                        resources.getColor(R.color.orange)
                    )
                    agreementItem.findViewById<TextView>(ViewIds.itemAmount).setTextColor(
                        resources.getColor(R.color.orange)
                    )
                }
            }
            // Amount and due date are set for every status; a null GBETW throws.
            agreementItem.findViewById<TextView>(ViewIds.itemAmount).text =
                item.GBETW!!.formatAmountCzk()
            agreementItem.findViewById<TextView>(ViewIds.itemDate).text =
                item.FAEDN.formatDateOrEmpty()

            (findCachedView(ViewIds.container) as LinearLayout)
                .addView(agreementItem)

            agreementItem.setOnClickListener {
                // The transition name is assigned only on click, so only the tapped row becomes
                // the shared element handed to openFragment.
                agreementItem.transitionName = BaseFragment.containerTransitionName
                // The item goes in under DATA and its parent agreement under VALUE.
                openFragment(
                    PaymentAgreementItemDetailFragment(),
                    bundleOf(ParamKey.DATA.name to item, ParamKey.VALUE.name to agreement),
                    agreementItem
                )
            }
        }

    }

    // Ranks each item by its status, then orders by rank and, within a rank, by due date.
    fun List<AgreementsResponse.ZInstPlnItem>.sort(): List<AgreementsResponse.ZInstPlnItem> {
        // Writes the rank into each item's sort field, so the passed items are changed in place. A
        // status outside the five listed keeps whatever sort value the item already had.
        this.forEach { zInstPlnItem ->
            when (zInstPlnItem.STATUS) {
                "NU" -> zInstPlnItem.sort = 3
                "ND" -> zInstPlnItem.sort = 1
                "NC+" -> zInstPlnItem.sort = 2
                "NC" -> zInstPlnItem.sort = 2
                "ND+" -> zInstPlnItem.sort = 1

            }
        }
        // sortedBy is stable, so sorting by due date first and by rank second keeps date order
        // inside each rank. Example: ND due later, NC due earlier and NU get ranks 1, 2 and 3, so
        // the order is ND, NC, NU whatever their dates.
        return this.sortedBy { it.FAEDN }.sortedBy { it.sort }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A non-null documentKey means the agreement must be fetched and picked from the list.
        // Otherwise it comes from the fragment arguments.
        if (navigationHost?.documentKey != null) {
            // Throws if no identity is selected.
            viewModel.getAgreements(navigationHost?.selectedIdentity?.value!!)
                .observe(viewLifecycleOwner, Observer {
                    when {
                        it.isLoading -> showProgress()
                        it.isSuccess -> {
                            hideProgress()
                            // The container is made visible on every success, including emissions
                            // after documentKey was cleared.
                            findCachedView(ViewIds.container)!!.visibility = View.VISIBLE
                            // Checked again because the observer can fire after the block below
                            // has cleared documentKey; those emissions fill nothing.
                            if (navigationHost?.documentKey != null) {
                                // Picks the agreement whose ARCHIVE_DOC_KEY equals documentKey.
                                // A null list or no match only clears documentKey.
                                agreement =
                                    it.data!!.getResults()?.firstOrNull { agreement -> agreement.ARCHIVE_DOC_KEY == navigationHost?.documentKey }
                                        ?: run { navigationHost?.documentKey = null; return@Observer }
                                // Kept in the arguments for a recreated view.
                                arguments = bundleOf(ParamKey.DATA.name to agreement)
                                // A null ZInstPlnDetailSet throws here.
                                fillDetailsData(agreement.ZInstPlnDetailSet!!.results)
                                // A null item set adds no item rows. Otherwise, children tagged
                                // Button.AgreementItem are removed before the items are added.
                                agreement.ZInstPlnItemsSet?.results?.let { items ->
                                    for (view in (findCachedView(ViewIds.container) as LinearLayout).children) {
                                        if (view.tag == "Button.AgreementItem") {
                                            (findCachedView(ViewIds.container) as LinearLayout).removeView(
                                                view
                                            )
                                        }
                                    }
                                    fillItemsData(items)
                                }
                                // Cleared so that later success emissions on this observer only
                                // set visibility and do not add the rows a second time.
                                navigationHost?.documentKey = null
                            }
                        }
                        else -> {
                            hideProgress()
                            reportError(it.exception)

                        }
                    }
                })
        } else {
            // The DATA argument must hold an Agreement. A missing bundle, a wrong type, or a null
            // detail or item set throws.
            agreement = arguments!!.getSerializable(ParamKey.DATA.name) as AgreementsResponse.Agreement
            fillDetailsData(agreement.ZInstPlnDetailSet!!.results)
            fillItemsData(agreement.ZInstPlnItemsSet!!.results)

        }
        // Runs once per view creation in both branches, before any loaded data arrives.
        AppRater.trackLaunch(activity = activity, trigger = "PaymentAgreementDetail")
    }

    /**
     * Returns null without caching when the fragment has no view yet. A lookup that finds nothing
     * is stored as null, so a later call searches for the id again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base teardown, so the next view starts with an empty cache.
        clearFindViewByIdCache()
    }

}
