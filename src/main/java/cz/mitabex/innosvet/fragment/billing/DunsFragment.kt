/*
 * Shows the selected identity's dunning notices on two tabs: current ones, where ZZXDUNL is true,
 * and previous ones. initViewModelState loads the data, keeps it in dunningResponse, builds the
 * adapter and draws the current tab. Each tab switch redraws the shared status panel and swaps the
 * adapter's list. With exactly one current notice, that notice is stored as currentDun, and the
 * detail, payment-info, status and pay buttons act on it. Pay creates an order and opens
 * PayUFragment with the redirect it returns.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.adapters.DunningAdapter
import app.adapters.ItemListAdapter
import app.helpers.formatAmountCzk
import app.helpers.getLocalIpAddress
import app.helpers.setClickAction
import repository.Resource
import app.viewmodel.BillingViewModel
import com.google.android.material.tabs.TabLayout
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Response.DunningDataResponse
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_reminders.*

class DunsFragment : BaseViewModelFragment<BillingViewModel>(),
    ItemListAdapter.Listener<DunningDataResponse.DunningData> {

    // Assigned only in showCurrent's single-current-notice branch; the click actions set up in
    // initViews read it.
    private lateinit var currentDun: DunningDataResponse.DunningData
    // Rebuilt on each successful load with the full result list; showCurrent and showPrevious
    // replace its contents with filtered lists.
    private lateinit var dunAdapter: DunningAdapter
    // Null until the first successful load, and while null both tab renderers leave the data views
    // untouched.
    private var dunningResponse: DunningDataResponse? = null

    override val layoutResId = R.layout.fragment_reminders
    override val titleResId = R.string.page_dunning_title

    public override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    override fun onAddClick(view: View) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainActivity?.selectNavigationItem(3)
    }

    override fun initViews() {
        dun_tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The status panel is hidden on every switch; showCurrent shows it again, and
                // showPrevious shows it only when there are no previous notices.
                status.visibility = View.GONE
                // Only positions 0 and 1 are handled; any other tab changes nothing beyond hiding
                // the status panel.
                when(tab!!.position) {
                    0 -> {
                        showCurrent()
                        scroll.scrollTo(0, 0)
                        analytics.trackEvent("Button.DunningsCurrentTab")
                        trackEvent("Page.Duns.Current")
                    }
                    1 -> {
                        showPrevious()
                        scroll.scrollTo(0, 0)
                        analytics.trackEvent("Button.DunningsPreviousTab")
                        trackEvent("Page.Duns.Previous")
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
        show.setClickAction {
            openFragment(DunDetailFragment(), bundleOf(ParamKey.DATA.name to currentDun), it)
        }
        payment_info.setClickAction {
            openFragment(DunPaymentDataFragment(), bundleOf(ParamKey.DATA.name to currentDun), it)
        }
        btnStatusAction.setClickAction { onItemClick(currentDun, it) }
        btnPay.setClickAction {
            // The order is built from the stored notice, the device's local IP address and the
            // signed-in email.
            val data = CreateOrderRequest.forDun(currentDun, getLocalIpAddress(), authManager.email)
            (it.tag as? String)?.run { it.tag = data.createLogParams(this) }
            viewModel.createOrder(data).observe(viewLifecycleOwner, Observer { response ->
                when {
                    response.isLoading -> showProgress()
                    response.isSuccess -> {
                        hideProgress()
                        val content = response.data!!.MT_CreateOrder_Response!!
                        // The order counts as created only when the nested status code is exactly
                        // "SUCCESS"; any other code shows the payment error message.
                        if (content.status!!.statusCode == "SUCCESS") {
                            // PayUFragment gets the redirect URI, the order id and this class's
                            // simple name under the DATA, VALUE and TARGET keys.
                            openFragment(PayUFragment(),
                                bundleOf(ParamKey.DATA.name to content.redirectUri,
                                    ParamKey.VALUE.name to content.orderId,
                                    ParamKey.TARGET.name to DunsFragment::class.java.simpleName))
                        } else {
                            showMessage(getString(R.string.error_pay))
                        }
                        // Runs after every successful response, whether or not the status code was
                        // "SUCCESS".
                        viewModel.setDunningData(null)
                    }
                    else -> {
                        hideProgress()
                        // Any state that is neither loading nor success hides progress and reports
                        // the exception.
                        reportError(response.exception)
                    }
                }
            })
        }
    }

    // Current notices open their detail screen. Other notices download a PDF keyed by ZZDUNKEY,
    // but only with storage permission; otherwise this click only asks for permission.
    override fun onItemClick(data: DunningDataResponse.DunningData, view: View) {
        if (data.ZZXDUNL) {
            openFragment(DunDetailFragment(), bundleOf(ParamKey.DATA.name to data), view)
        } else if (fileManager.hasStoragePermission()) {
            showProgress()
            // This observer has no loading branch, so progress is shown before the call instead.
            viewModel.getPaymentPdf("UP", data.ZZDUNKEY!!).observe(viewLifecycleOwner, Observer { response ->
                when {
                    response.isSuccess -> {
                        hideProgress()
                        with(response.data!!.getData()!!) {
                            // The PDF arrives Base64-encoded and is opened under the file name the
                            // response gives.
                            fileManager.openPdfFromBase64(FILENAME, CONTENT!!)
                        }
                    }
                    response.isError -> {
                        hideProgress()
                        reportError(response.exception)
                    }
                }
            })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }

    override fun initViewModelState() {
        // Nothing is loaded when there is no selected-identity LiveData or it has no value yet;
        // inside run, this is that identity value.
        navigationHost?.selectedIdentity.let { liveData ->
            liveData?.value?.run {
                val observer = Observer<Resource<DunningDataResponse?>> { response ->
                    when {
                        response.isLoading -> showProgress()
                        response.isSuccess -> {
                            hideProgress()
                            dunningResponse = response.data!!
                            // The adapter starts with all results, current and previous;
                            // showCurrent then narrows what is shown.
                            dunAdapter = DunningAdapter(dunningResponse!!.getResults()!!, this@DunsFragment)
                            recyclerView.adapter = dunAdapter
                            showCurrent()
                        }
                        else -> {
                            hideProgress()
                            reportError(response.exception)
                        }
                    }
                }
                viewModel.getDunningData(this).observe(viewLifecycleOwner, observer)
            }
        }
    }

    // Branches on how many notices are current: zero gives a green all-clear panel, one shows that
    // notice's amounts, payment data and QR code, and two or more show the list of current
    // notices.
    private fun showCurrent() {
        dunningResponse?.run {
            status.visibility = View.VISIBLE
            // The list and the status button are hidden first; only the many-notices branch shows
            // the list again, and the single branch may show the button again.
            recyclerView.visibility = View.GONE
            btnStatusAction.visibility = View.GONE

            // Notices flagged with ZZXDUNL are the ones still active
            val currentCount = getResults()!!.count { it.ZZXDUNL }
            when (currentCount) {
                0 -> {
                    txtStatusValue.visibility = View.GONE
                    with(dun_state) {
                        setBackgroundResource(R.color.green_dark)
                    }
                    txtStatusValueTitle.visibility = View.GONE
                    dun_title.text = getString(R.string.page_dun_no_duns)
                    dun_descr.text = getString(R.string.page_dun_all_ok)
                }
                1 -> {
                    currentDun = getResults()!!.first { it.ZZXDUNL }

                    layoutCurrent.visibility = View.VISIBLE
                    imgStatusIcon.visibility = View.GONE
                    dun_state.setBackgroundResource(R.color.orange)
                    txtStatusValueTitle.text = getString(R.string.page_dun_amount)
                    with(txtStatusValue) {
                        visibility = View.VISIBLE
                        // Shows the response-level allActiveZZDUNU2 total, not a field of the
                        // stored notice.
                        text = allActiveZZDUNU2.formatAmountCzk()
                    }

                    dun_title.text = getString(R.string.page_dun_unpaid, currentDun.ZZDUNHW?.toLowerCase())

                    // Both amounts are parsed as floats before comparing, so "1200.00" and "1200"
                    // are treated as equal and give the all-amounts text; otherwise ZZDUNO2 is
                    // shown enlarged under the to-pay label.
                    if (currentDun.ZZDUNO2!!.toFloat() == currentDun.ZZDUNU2!!.toFloat()) {
                        dun_descr.text = getString(R.string.page_dun_all_amounts)
                    } else {
                        dun_descr.text = Html.fromHtml("${getString(R.string.page_dun_to_pay)}<br><big>${currentDun.ZZDUNO2.orEmpty().formatAmountCzk()}")
                    }
                    // The download button appears only when ZZARCHF is exactly "1", but its label
                    // is set either way.
                    if ("1" == currentDun.ZZARCHF) {
                        btnStatusAction.visibility = View.VISIBLE
                    }
                    btnStatusAction.setText(R.string.page_dun_download)

                    with(qr_code) {
                        // The QR code is built from the account number, bank code, variable symbol
                        // and the ZZDUNU2 amount.
                        showQrCode(currentDun.OWBANKN!!,currentDun.OWBANKL!!,currentDun.ZZVARS!!,currentDun.ZZDUNU2!!)
                    }
                    btnPay.isVisible = currentDun.PGW_ACTIVE

                    // Commas in the bank code become line breaks: OWBANKN "123" with OWBANKL
                    // "0100,0300" shows "123/0100", then "0300" on the next line.
                    account.text = "${currentDun.OWBANKN}/${currentDun.OWBANKL!!.replace(",", "\n")}"
                    variable_symbol.text = currentDun.ZZVARS

                    // The email and SMS rows are only ever made visible here, when their value is
                    // non-null, and never hidden again.
                    currentDun.SMTPADR?.run {
                        txtDunTypeEmail.visibility = View.VISIBLE
                        txtDunTypeEmailValue.visibility = View.VISIBLE
                        txtDunTypeEmailValue.text = this
                    }

                    currentDun.TELNRLG?.run {
                        txtDunTypeSMS.visibility = View.VISIBLE
                        txtDunTypeSMSValue.visibility = View.VISIBLE
                        txtDunTypeSMSValue.text = this
                    }
                }
                else -> {
                    status.visibility = View.VISIBLE
                    recyclerView.visibility = View.VISIBLE
                    with(dun_state) {
                        setBackgroundResource(R.color.orange)
                    }
                    dun_title.text = getString(R.string.page_dun_now)
                    txtStatusValue.visibility = View.GONE
                    dun_descr.text = getString(R.string.page_dun_duns)
                    imgStatusIcon.setImageResource(R.drawable.ic_mitabex_picto_blinking_light)

                    // The list is limited to current notices; before this it holds whatever was
                    // last set, either the full results or showPrevious's filter.
                    dunAdapter.replaceDunnings(dunningResponse!!.getResults()!!.filter { it.ZZXDUNL })
                }
            }
        }
    }

    // The current-notice layout and status button are hidden even before any data has loaded.
    private fun showPrevious() {
        layoutCurrent.visibility = View.GONE
        btnStatusAction.visibility = View.GONE

        dunningResponse?.run {
            val previous = getResults()!!.filter { !it.ZZXDUNL }
            dunAdapter.replaceDunnings(previous)

            // With no previous notices, the list is hidden and the status panel shows a green
            // thank-you state with the OK icon; otherwise the list is shown.
            if (getResults()!!.count { !it.ZZXDUNL } == 0) {
                with(recyclerView) {
                    visibility = View.GONE
                }
                with(status) {
                    isVisible = true
                }
                with(txtStatusValue) {
                    visibility = View.GONE
                }
                with(dun_state) {
                    setBackgroundResource(R.color.green_dark)
                }
                with(imgStatusIcon) {
                    setImageResource(R.drawable.ic_ok_big)
                }
                with(txtStatusValueTitle) {
                    visibility = View.GONE
                }
                with(dun_title) {
                    text = getString(R.string.page_dun_no_previous)
                }
                with(dun_descr) {
                    text = getString(R.string.page_dun_all_ok_thanks)
                }
            } else {
                with(recyclerView) {
                    visibility = View.VISIBLE
                }
            }
        }
    }

}
