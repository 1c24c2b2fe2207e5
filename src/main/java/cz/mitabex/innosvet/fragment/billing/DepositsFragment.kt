/*
 * Shows a contract's deposit items in a tabbed, filterable list and opens detail, payment-data and
 * change screens from it. updateContent asks BillingViewModel for the billing data. On success the
 * observer fills the adapter, stores billingView and sets the badge on the second tab. Tab
 * selection then narrows the adapter's items and switches the empty-list text and analytics
 * events. Click handlers read billingView, so they depend on a successful load. The plan PDF
 * download goes through a storage-permission check, and it is retried from onPermissionsGranted
 * once the permission is granted.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.DateUtils2
import app.helpers.PdfShareHelper
import app.adapters.DepositsAdapter
import app.adapters.ItemListAdapter
import app.viewmodel.BillingViewModel
import kotlinx.android.synthetic.main.fragment_contract_with_recyclerview.*

class DepositsFragment : BaseContractViewModelFragment<BillingViewModel>(),
    ItemListAdapter.Listener<ZBBPSViewList> {

    // Assigned only in the success branch of updateContent; onItemClick and onAddClick read it, so
    // they throw if called before a load succeeds.
    private lateinit var billingView: BillingView
    // Built with an empty list and this fragment as click listener; it is attached to recyclerView
    // in onViewCreated and refilled by replaceItems on each successful load.
    private val adapter = DepositsAdapter(ArrayList(), this)

    override fun getTitleResId() = R.string.page_deposits_title
    /** klikac na cely kontejner karet fragmentu */
    override fun isContainerClickable() = true

    // Completes the download that downloadPlan deferred when it had to request storage permission.
    override fun onPermissionsGranted() {
        downloadPlan()
    }

    override fun getLayoutResId() = R.layout.fragment_contract_with_recyclerview

    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    override fun initViews() {
        tabs.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // each filter call returns the number of items shown afterwards
                val itemCount = when (tab!!.position) {
                    // Passing null to filterByStatuses gives the first tab's selection, and its
                    // return value becomes the item count.
                    0 -> {
                        val count = adapter?.filterByStatuses(null)
                        txtEmpty.setText(R.string.page_billing_no)
                        analytics.logEvent("Button.AdvancesAllTab")
                        trackEvent("Page.Deposits.All")
                        count
                    }
                    // The three filterByStatus calls follow filterByStatuses, and only the last
                    // call's return value is used as the count, so the order matters. This tab
                    // alone also calls notifyDataSetChanged. Its statuses match those counted for
                    // the badge in updateContent.
                    1 -> {
                        adapter?.filterByStatuses("D")
                        adapter?.filterByStatus("D+", true)
                        adapter?.filterByStatus("P+", true)
                        val count = adapter?.filterByStatus("C+", true)
                        adapter?.notifyDataSetChanged()
                        txtEmpty.setText(R.string.page_billing_no_overdue)
                        analytics.logEvent("Button.AdvancesUnpaidTab")
                        trackEvent("Page.Deposits.Overdue")
                        count
                    }
                    // Uses the same sequence as the second tab but with "U" and false, again
                    // counting from the final call.
                    2 -> {
                        adapter?.filterByStatuses("U")
                        adapter?.filterByStatus("D+", false)
                        adapter?.filterByStatus("P+", false)
                        val count = adapter?.filterByStatus("C+", false)
                        txtEmpty.setText(R.string.page_billing_no_payed)
                        analytics.logEvent("Button.AdvancesPaidTab")
                        trackEvent("Page.Deposits.Payed")
                        count
                    }
                    3 -> {
                        // The varargs call takes both statuses at once.
                        val count = adapter?.filterByStatuses("P", "C")
                        txtEmpty.setText(R.string.page_billing_no_prescribed)
                        analytics.logEvent("Button.AdvancesFutureTab")
                        trackEvent("Page.Deposits.Future")
                        count
                    }
                    else -> {
                        // Any other tab position yields 0, which shows the empty text.
                        0
                    }
                }
                // The empty text is shown only when the returned count is exactly 0.
                txtEmpty.visibility = if (itemCount != 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        })
    }

    override fun initViewModelState() {}

    override fun updateContent() {
        // Resets to the first tab before reloading. If it is already selected, TabLayout reports a
        // reselect, which is ignored here.
        tabs.getTabAt(0)!!.select()

        // Empties the list first so that stale items from an earlier contract or load are not
        // shown while the new data is requested.
        adapter.clear()
        // The list and its "change deposits" footer show only once a deposit plan has arrived.
        recyclerView.visibility = View.GONE
        // Data is requested only for a contract with a non-empty ID whose STATUS is not Q, R or V.
        // Otherwise only the progress is hidden and the empty text is reset, without changing its
        // visibility.
        if (!contract.CONTRACT_ID.isNullOrEmpty()
            && contract.STATUS != "Q" && contract.STATUS != "R" && contract.STATUS != "V") {
            viewModel.getDepositBilling(contract.CONTRACT_ID!!)
                .observe(viewLifecycleOwner, Observer { resource ->
                   if(resource.isLoading){
                       showProgress()
                   }else if (resource.isSuccess) {
                        hideProgress()
                        tabs.visibility = View.VISIBLE
                        recyclerView.visibility = View.VISIBLE
                        // A success without data, or without the results set on the next line,
                        // throws here.
                        billingView = resource.data!!.getData()!!
                        val deposits = billingView.ZBBPSViewListSet!!.results!!
                        adapter.replaceItems(deposits)
                        recyclerView.scheduleLayoutAnimation()
                        val currentTimeMillis = System.currentTimeMillis()
                        // By De Morgan, an item counts when STATUS is "D", or when it is "D+",
                        // "P+" or "C+" and its FAEDN date parses to earlier than now. For example,
                        // "P+" due yesterday counts, "P+" due tomorrow does not, and "U" never
                        // counts.
                        val overdueCount = deposits.count { list ->
                            !(list.STATUS != "D"
                                && (list.STATUS != "D+" || DateUtils2.parseMillis(list.FAEDN) >= currentTimeMillis)
                                && (list.STATUS != "P+" || DateUtils2.parseMillis(list.FAEDN) >= currentTimeMillis)
                                && (list.STATUS != "C+" || DateUtils2.parseMillis(list.FAEDN) >= currentTimeMillis))
                        }
                        if (overdueCount > 0) {
                            // orCreateBadge creates the badge on first need; the else branch uses
                            // badge?. so that no badge is created just to hide it.
                            tabs.getTabAt(1)!!.orCreateBadge.apply {
                                isVisible = true
                                number = overdueCount
                            }
                        } else {
                            txtEmpty.setText(R.string.page_billing_no)
                            // nastavim, pokud je to potreba, ze nema byt viditelne
                            tabs.getTabAt(1)!!.badge?.apply {
                                isVisible = false
                            }
                        }
                        // Visibility here follows the whole loaded list, not the current tab's
                        // filter.
                        if (deposits.isEmpty()) {
                            txtEmpty.visibility = View.VISIBLE
                        } else {
                            txtEmpty.visibility = View.GONE
                        }
                    } else if (resource.isError) {
                        hideProgress()
                        txtEmpty.setText(R.string.page_billing_no)
                        txtEmpty.visibility = View.VISIBLE
                        // The list and tabs stay as they were, and the error is handed to the base
                        // class.
                        reportError(resource.exception)
                    }
                })
        } else {
            hideProgress()
            txtEmpty.setText(getString(R.string.page_billing_no))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fileManager = PdfShareHelper(mainActivity!!)
        recyclerView.adapter = this.adapter
        mainActivity?.selectNavigationItem(3)
    }

    // Gives the detail screen the contract, the whole billing view and the clicked item, and tags
    // the view for the shared container transition.
    override fun onItemClick(list: ZBBPSViewList, view: View) {
        val depositParams =
            bundleOf(ParamKey.CONTRACT.name to contract, ParamKey.BILLING.name to billingView, ParamKey.DATA.name to list)
        view.transitionName = BaseFragment.containerTransitionName
        openFragment(DepositDetailFragment(), depositParams, view)
    }

    override fun onAddClick(view: View) {
        val args = bundleOf(
            ParamKey.CONTRACT.name to contract,
            ParamKey.BILLING.name to billingView
        )

        view.transitionName = BaseFragment.containerTransitionName

        // Change deposit is refused with the server-supplied message when BBP_NO_MOD is "X".
        // Otherwise it opens with the first result as DATA, and first() throws on an empty results
        // list.
        when (view.id) {
            R.id.btnDownloadPlan -> downloadPlan()
            R.id.btnPaymentData -> openFragment(PaymentDataFragment(), args, view)
            R.id.btnChangeDeposit -> if (billingView.BBP_NO_MOD == "X") showMessageWithTitle(billingView.BBP_NO_MOD_MSG!!, getString(R.string.page_deposit_change_forbidden))
                else openFragment(ChangeDepositFragment(), args.apply { putSerializable(ParamKey.DATA.name, billingView.ZBBPSViewListSet!!.results!!.first()) }, view)
        }
    }

    // Without storage permission it only requests it, and the download resumes through
    // onPermissionsGranted. With permission it passes the base64 CONTENT and FILENAME to
    // fileManager. The loading state is not handled because progress is already shown before
    // observing.
    private fun downloadPlan() {
        if (fileManager.hasStoragePermission()) {
            showProgress()
            viewModel.getBillPdf(contract.contractId).observe(viewLifecycleOwner, Observer { resource ->
                if (resource.isSuccess) {
                    hideProgress()
                    val pdf = resource.data!!.getData()!!
                    fileManager.openPdfFromBase64(pdf.FILENAME, pdf.CONTENT!!)
                } else if (resource.isError) {
                    hideProgress()
                    reportError(resource.exception)
                }
            })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }
}
