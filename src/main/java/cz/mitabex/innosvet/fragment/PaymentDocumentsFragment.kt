/*
 * Shows the payment documents of the selected identity as rows in itemsContainer and narrows them
 * by date range, place-of-consumption contracts, search text, commodity button and the
 * sub-category of the selected tab. setObservers loads the documents and sorts them, and
 * applyFilters then rebuilds the rows through addItems. The filter fields dateFrom, dateTo and
 * selectedContracts, the search text and the selection flags of the commodity buttons are shared
 * state, and applyFilters reads all of them on each call. A row either downloads its PDF through
 * downloadSelectedPdf or opens a detail fragment chosen from a popup menu built from the
 * document's DetailLink.
 */
package cz.mitabex.innosvet.fragment

import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf

import app.adapters.ContractFilterAdapter
import app.helpers.ValueFormatter
import app.helpers.formatDateOrEmpty
import app.helpers.isE2
import app.helpers.isO2
import app.helpers.parseTimestamp
import app.helpers.setClickAction
import app.helpers.setImageTint
import app.viewmodel.ContractViewModel

import com.google.android.material.tabs.TabLayout
import com.google.android.material.transition.MaterialContainerTransform

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.DocumentsResponse
import cz.mitabex.innosvet.data.DetailLink
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.billing.DepositsFragment
import cz.mitabex.innosvet.fragment.billing.InvoiceDetailFragment
import cz.mitabex.innosvet.fragment.billing.OtherPaymentDetailFragment
import cz.mitabex.innosvet.fragment.billing.PaymentAgreementDetailFragment
import cz.mitabex.innosvet.fragment.billing.ReceivedPaymentsFragment
import cz.mitabex.innosvet.util.ParamKey

import kotlinx.android.synthetic.main.fragment_payment_documents.*
import kotlinx.android.synthetic.main.item_document_payment.view.*

import ui.popup.ContractsFilterPopup
import ui.popup.ContractsPopup
import ui.popup.DocumentsFilterPopup

/**
 * Implements the two listener interfaces so that the date popup can call back onRangeSelected and
 * the contract filter popup can call back onFilterChanged.
 */
class PaymentDocumentsFragment :
    BaseContractViewModelFragment<ContractViewModel>(),
    IRootFragment, DocumentsFilterPopup.DateRangeListener,
    ContractFilterAdapter.OnFilterChangedListener {

    /**
     * Non-null only while the date-range popup is shown; the filterContainer toggle and
     * handleBackPress both use this to decide whether to open or close it.
     */
    var identityPopup: DocumentsFilterPopup? = null
    /**
     * Set from the row tag just before each download; onPermissionsGranted reuses it after the
     * permission request returns.
     */
    private lateinit var selectedDocumentId: String
    /**
     * Stays null until the first successful load, and while it is null applyFilters adds no rows
     * and shows the empty text.
     */
    private var documents: List<DocumentsResponse.Document>? = null
    /**
     * Set together in onRangeSelected and cleared together on reset; applyFilters assumes dateTo
     * is set whenever dateFrom is.
     */
    var dateFrom: Long? = null
    var dateTo: Long? = null
    /**
     * True once the second tab has been removed, so getTabSubCategory must skip its sub-category
     * code.
     */
    private var tabsReduced: Boolean = false

    private var filterPopup: ContractsFilterPopup? = null
    /**
     * An empty list means no place filter; onFilterChanged replaces it with the popup's list
     * rather than copying into it.
     */
    var selectedContracts = ArrayList<Contract>()
    /**
     * Holds only the commodity contracts, assigned in onViewCreated when the app view model has
     * contracts; both contract popups are built from it.
     */
    private lateinit var contracts: List<Contract>

    /**
     * Appends one inflated row per document without clearing the container first, so the caller
     * must remove the old rows; a null list adds nothing.
     */
    private fun addItems(items: List<DocumentsResponse.Document>?) {
        items?.forEach {
            val row = layoutInflater.inflate(R.layout.item_document_payment, itemsContainer, false)
            // Sparte may hold two codes separated by a newline: the first sets ivIcon, the second
            // sets ivIcon2, and with a single code ivIcon2 is cleared; with a null Sparte both
            // icons keep their layout defaults.
            it.Sparte?.split("\n")?.let { sparteNames ->
                setSparteIcon(row.ivIcon, sparteNames[0])
                if (sparteNames.size > 1) {
                    setSparteIcon(row.ivIcon2, sparteNames[1])
                } else {
                    row.ivIcon2.setImageDrawable(null)
                }
            }
            row.txtTitle.text = it.FileDesc
            row.txtDate.text = it.ZContPln.formatDateOrEmpty()
            row.txtTitle.paintFlags = row.txtTitle.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            getAppViewModel()?.contracts?.find { c -> c.ITEM_GUID == it.ContractItemGuid }
            // AttachSri is kept in the tag because it is the id later passed to getPdf.
            row.tag = it.AttachSri
            itemsContainer.addView(row)
            // Each visible contract whose VSTELLE equals the document's Vstele and whose SPARTE
            // occurs in its Sparte is assigned in turn, so the last match stays selected and no
            // match leaves the selection as it was.
            row.txtTitle.setClickAction { _ ->
                getAppViewModel()?.contracts
                    ?.filter { contract -> contract.isVisible() }
                    ?.forEach { contract ->
                        if (contract.VSTELLE == it.Vstele &&
                            (it.Sparte?.contains(contract.SPARTE!!) == true)
                        ) {
                            getAppViewModel()?.selectedContract?.value = contract
                        }
                    }
                selectedDocumentId = row.tag as String
                downloadSelectedPdf()
            }
            row.btnMenu.setClickAction { _ ->
                val popupMenu = PopupMenu(row.context, row.btnMenu)
                popupMenu.menuInflater.inflate(R.menu.payment_document, popupMenu.menu)

                // A menu entry is hidden when its DetailLink key is null, so only the targets this
                // document links to can be chosen.
                val detailLink = DetailLink(it.Detail_link)
                if (detailLink.fa == null)
                    popupMenu.menu.findItem(R.id.invoices).isVisible = false
                if (detailLink.pz == null)
                    popupMenu.menu.findItem(R.id.deposits).isVisible = false
                if (detailLink.ci == null)
                    popupMenu.menu.findItem(R.id.other).isVisible = false
                if (detailLink.fi == null)
                    popupMenu.menu.findItem(R.id.recieved).isVisible = false
                if (detailLink.sk == null)
                    popupMenu.menu.findItem(R.id.agreement).isVisible = false

                // Makes the same contract selection as a title tap before running any menu action.
                popupMenu.setOnMenuItemClickListener { menuItem ->
                    getAppViewModel()?.contracts
                        ?.filter { contract -> contract.isVisible() }
                        ?.forEach { contract ->
                            if (contract.VSTELLE == it.Vstele &&
                                (it.Sparte?.contains(contract.SPARTE!!) == true)
                            ) {
                                getAppViewModel()?.selectedContract?.value = contract
                            }
                        }
                    when (menuItem.itemId) {
                        R.id.download -> {
                            selectedDocumentId = row.tag as String
                            downloadSelectedPdf()
                        }
                        R.id.invoices -> {
                            analytics.trackEvent("Button.DocumentsShowInvoice")
                            // documentKey passes the key to the detail fragment; the deposits and
                            // received-payments entries leave it unchanged.
                            getAppViewModel()?.documentKey = detailLink.fa
                            openFragmentSharedElement(InvoiceDetailFragment(), row)
                        }
                        R.id.deposits -> {
                            analytics.trackEvent("Button.DocumentsShowDeposits")
                            openFragmentSharedElement(DepositsFragment(), row)
                        }
                        R.id.recieved -> {
                            analytics.trackEvent("Button.DocumentsShowReceivedPayments")
                            openFragmentSharedElement(
                                ReceivedPaymentsFragment(), row
                            )
                        }
                        R.id.other -> {
                            analytics.trackEvent("Button.DocumentsShowOtherDocument")
                            var id: String? = detailLink.ci
                            // Only the part before the first '&' is the document id
                            if (id?.contains("&") == true) {
                                // For example, "123&x=1" becomes "123".
                                id = id.substring(0, id.indexOf("&"))
                            }

                            getAppViewModel()?.documentKey = id
                            openFragmentSharedElement(OtherPaymentDetailFragment(), row)
                        }
                        R.id.agreement -> {
                            analytics.trackEvent("Button.DocumentsShowPaymentAgreement")
                            getAppViewModel()?.documentKey = detailLink.sk
                            openFragmentSharedElement(PaymentAgreementDetailFragment(), row)
                        }
                    }
                    // Returning true marks the menu click as handled.
                    true
                }
                popupMenu.show()
            }
        }
    }

    /**
     * Clears all rows and filters the documents in a fixed order: inclusive date range, then
     * contracts, then tab sub-category, then search text, then commodity button. The empty text is
     * shown when no row survives.
     */
    private fun applyFilters() {
        if (dateFrom != null) {
            txtType.text = String.format(
                "%s - %s",
                ValueFormatter.formatLongDate(dateFrom!!),
                ValueFormatter.formatLongDate(dateTo!!)
            )
        } else {
            txtType.text = getString(R.string.page_documents_filter_select_period)
        }

        itemsContainer.removeAllViews()
        txtEmpty.visibility = View.GONE

        // Lower-cased so the match ignores case; an empty query matches every document with a
        // non-null FileDesc, and documents without FileDesc never pass.
        val query: String = txtSearch.text.toString().toLowerCase()

        // Both bounds are inclusive, and documents without ZContPln are dropped while a range is
        // set.
        var dateFiltered = if (dateFrom != null) documents?.filter { doc ->
            doc.ZContPln?.let {
                it.parseTimestamp() >= dateFrom!! && it.parseTimestamp() <= dateTo!!
            } ?: false
        } else {
            documents
        }

        if (selectedContracts.isNotEmpty()) {
            // A document is kept when its Vstele contains the VSTELLE of at least one selected
            // contract.
            dateFiltered = dateFiltered?.filter { doc ->
                selectedContracts.any { contract -> doc.Vstele?.contains(contract.VSTELLE!!) == true }
            }
        }

        val tabSubCategory = getTabSubCategory()

        // Matches by substring, so tab position 0 keeps documents whose SubCat contains "FI01".
        dateFiltered?.filter { doc -> doc.SubCat?.contains(tabSubCategory) == true }?.apply {

            var textFiltered = this.filter { doc -> doc.FileDesc?.toLowerCase()?.contains(query) == true }

            // If none of the five category buttons is selected, no rows are added at all.
            if (txtAll.isSelected) {
                addItems(textFiltered)
            } else if (imgServices.isSelected) {
                addItems(
                    textFiltered.filter {
                        // Substring matches let a two-code Sparte such as "E2\nO2" appear under
                        // both electricity and gas.
                        it.Sparte?.contains("XX") == true
                    })
            } else if (imgEl.isSelected) {
                addItems(
                    textFiltered.filter {
                        it.Sparte?.contains("E2") == true
                    })
            } else if (imgGas.isSelected) {
                addItems(
                    textFiltered.filter {
                        // Both the letter form "O2" and the digit form "02" count as gas.
                        it.Sparte?.contains("O2") == true || it.Sparte?.contains("02") == true
                    })
            } else if (imgOther.isSelected) {
                addItems(
                    textFiltered.filter {
                        // Compares the whole value rather than a substring, so a null Sparte or a
                        // two-code value such as "E2\nXX" lands under other.
                        it.Sparte !in listOf("E2", "O2", "02", "XX")
                    })
            }
        }

        updateResetFilterVisibility()

        // Counts the rows added above, so it must run after all addItems calls.
        this.txtEmpty.visibility = if (itemsContainer.childCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Without storage permission it only requests it, and onPermissionsGranted calls this again.
     * Otherwise it shows progress and observes getPdf: on success it hands the Base64 content to
     * fileManager under the returned file name, and on error it reports the exception; other
     * states are ignored.
     */
    private fun downloadSelectedPdf() {
        analytics.trackEvent("Button.DocumentsShowContract")
        if (fileManager.hasStoragePermission()) {
            showProgress()
            viewModel.getPdf(selectedDocumentId).observe(
                viewLifecycleOwner,
                { response ->
                    if (response.isSuccess) {
                        hideProgress()
                        // run exposes FILENAME and CONTENT of the returned data as receiver
                        // members.
                        response.data!!.getData()!!.run {
                            fileManager.openPdfFromBase64(FILENAME, CONTENT!!)
                        }
                    } else if (response.isError) {
                        this@PaymentDocumentsFragment.hideProgress()
                        reportError(response.exception)
                    }
                })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }

    companion object {}

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    override fun getLayoutResId() = R.layout.fragment_payment_documents

    override fun getTitleResId() = R.string.page_payments_title

    override fun isContainerClickable() = true

    override fun onPermissionsGranted() {
        downloadSelectedPdf()
    }

    override fun setListeners() {
        // Only a change of tab re-filters; reselecting the current tab does nothing.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(p0: TabLayout.Tab) {
                applyFilters()
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {
            }
        })

        txtFilter.setClickAction { view ->
            val popupMenu = PopupMenu(txtFilter.context, txtFilter)
            popupMenu.menuInflater.inflate(R.menu.menu_filter, popupMenu.menu)
            // Any menu item shows btnOms and clicks it from code, which opens the contract filter
            // popup.
            popupMenu.setOnMenuItemClickListener {
                updateOmsButton()
                btnOms.visibility = View.VISIBLE
                btnOms.performClick()
                true
            }
            popupMenu.show()
        }

        // The five category handlers share one pattern: clear every button, select the tapped one
        // with the tint its rows use in setSparteIcon, then re-filter.
        imgOther.setClickAction { view ->
            imgServices.isSelected = false
            imgServices.setImageTint(R.color.colorPrimary)

            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)

            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)

            txtAll.isSelected = false
            txtAll.setTextColor(resources.getColor(R.color.colorPrimary))

            imgOther.isSelected = true
            imgOther.setImageTint(R.color.colorAccent)

            applyFilters()
        }

        imgEl.setClickAction { view ->
            imgServices.isSelected = false
            imgServices.setImageTint(R.color.colorPrimary)

            imgEl.isSelected = true
            imgEl.setImageTint(R.color.violetLight)

            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)

            txtAll.isSelected = false
            txtAll.setTextColor(resources.getColor(R.color.colorPrimary))

            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)

            applyFilters()
        }

        imgGas.setClickAction { view ->
            imgServices.isSelected = false
            imgServices.setImageTint(R.color.colorPrimary)

            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)

            imgGas.isSelected = true
            imgGas.setImageTint(R.color.blueLight)

            txtAll.isSelected = false
            txtAll.setTextColor(resources.getColor(R.color.colorPrimary))

            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)

            applyFilters()
        }

        imgServices.setClickAction { view ->
            imgServices.isSelected = true
            imgServices.setImageTint(R.color.colorAccent)

            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)

            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)

            txtAll.isSelected = false
            txtAll.setTextColor(resources.getColor(R.color.colorPrimary))

            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)

            applyFilters()
        }

        txtAll.setClickAction { view ->
            imgServices.isSelected = false
            imgServices.setImageTint(R.color.colorPrimary)

            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)

            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)

            txtAll.isSelected = true
            txtAll.setTextColor(resources.getColor(R.color.colorAccent))

            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)

            applyFilters()
        }

        btnOms.setClickAction { _ ->
            filterPopup?.dismiss()
            filterPopup = null

            filterPopup = ContractsFilterPopup.create(
                layoutInflater, contracts, selectedContracts, this,
                view!!.height - containerIdentity.height
            )
            filterPopup?.showAsDropDown(
                txtFilter,
                0,
                resources.getDimensionPixelSize(R.dimen.quantum),
                Gravity.END
            )
        }

        // A tap on the right-hand clear icon removes the place filter
        btnOms.setOnTouchListener { v: View, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val drawableX = event.rawX
                // compoundDrawables[2] is the right drawable, and the hit zone is twice its width
                // from the right edge; with right 500 and a 24-pixel drawable, a rawX of 452 or
                // more clears.
                if (drawableX >= btnOms.right - btnOms.compoundDrawables[2].bounds.width() * 2) {
                    btnOms.visibility = View.GONE
                    selectedContracts.clear()
                    filterPopup?.dismiss()
                    applyFilters()
                    return@setOnTouchListener true

                }
            }
            // Returning false lets the touch go on to the normal click action, which opens the
            // popup.
            return@setOnTouchListener false
        }

        // Each change of the search text re-filters at once.
        this.txtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(filter: CharSequence?, p1: Int, p2: Int, p3: Int) {
                applyFilters()
            }
        })

        // Acts as a toggle: the first tap creates and shows the date popup, the next tap dismisses
        // it.
        this.filterContainer.setClickAction {
            if (identityPopup == null) {
                identityPopup = DocumentsFilterPopup.create(
                    layoutInflater,
                    this,
                    view!!.height
                )
                identityPopup?.showAsDropDown(txtType, 0, 0, Gravity.END)
            } else {
                identityPopup?.dismiss()
                identityPopup = null
            }
        }

        // Restores defaults: no date range, All selected, empty search, btnOms hidden and no
        // contracts, then re-filters.
        this@PaymentDocumentsFragment.txtResetFilter.setClickAction { _ ->
            dateFrom = null
            dateTo = null

            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)

            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)

            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)

            txtAll.isSelected = true
            txtAll.setTextColor(resources.getColor(R.color.colorAccent))

            imgServices.isSelected = false
            imgServices.setImageTint(R.color.colorPrimary)

            txtSearch.text.clear()

            btnOms.visibility = View.GONE
            selectedContracts.clear()

            applyFilters()
        }
    }

    // With the second tab removed, every later tab maps to the next sub category
    private fun getTabSubCategory(): String {
        // With tab position 1, the code is "FI02" normally, or "FI03" when tabsReduced is set
        // because the removed tab's code is skipped.
        val tab = tabs.selectedTabPosition + 1
        return "FI0" + if (tabsReduced && tab > 1) tab + 1 else tab
    }

    override fun onRangeSelected(from: Long, to: Long) {
        // The popup is cleared before filtering so that the next filterContainer tap opens a new
        // one.
        identityPopup?.dismiss()
        identityPopup = null

        dateTo = to
        dateFrom = from

        applyFilters()
    }

    /**
     * Back closes the date popup first, then the contract popup, each time consuming the press;
     * only when neither is open does the base class handle it.
     */
    override fun handleBackPress(): Boolean {
        identityPopup?.let {
            identityPopup?.dismiss()
            identityPopup = null
            return true
        }

        filterPopup?.let {
            filterPopup?.dismiss()
            filterPopup = null
            return true
        }
        return super.handleBackPress()
    }

    /**
     * Loads the documents only when an identity is selected. Loading hides the container, success
     * shows it and stores the documents, and an error shows the empty text.
     */
    override fun setObservers() {
        getAppViewModel()?.let {
            it.selectedIdentity?.value?.let { accountGroup ->
                viewModel.getDocuments(accountGroup).observe(viewLifecycleOwner, {
                    if (it.isLoading) {
                        showProgress()
                        container.visibility = View.GONE
                        this.txtEmpty.visibility = View.GONE
                    } else if (it.isSuccess) {
                        hideProgress()
                        container.visibility = View.VISIBLE
                        // compareValues with the arguments swapped sorts descending, so the
                        // largest ZContPln comes first and documents without one come last.
                        documents = it.data?.getResults()?.sortedWith(
                            Comparator { o1, o2 ->
                                compareValues(o2.ZContPln, o1.ZContPln)
                            })
                        applyFilters()
                    } else if (it.isError) {
                        hideProgress()
                        reportError(it.exception)
                        this.txtEmpty.visibility = View.VISIBLE
                    }
                })

                // Accounts that are not in category five or three lose the second tab, and
                // tabsReduced keeps the sub-category codes of the later tabs aligned.
                if (!accountGroup.isCategoryFiveOrThree) {
                    tabsReduced = true
                    tabs.removeTabAt(1)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Animates this fragment's entry as a container transform of the shared element.
        sharedElementEnterTransition = MaterialContainerTransform();
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        containerIdentity.visibility = View.GONE

        // All is the initial category, so applyFilters starts by showing every category.
        txtAll.isSelected = true
        txtAll.setTextColor(resources.getColor(R.color.colorAccent))

        // Keeps only commodity contracts and selects the contract passed in the arguments, or else
        // the first commodity contract (null when there is none).
        getAppViewModel()?.contracts?.let { allContracts ->
            contracts = allContracts.filter { c -> c.isCommodity() }

            arguments?.getSerializable(ParamKey.CONTRACT.name)?.let {
                val selected = it as Contract
                getAppViewModel()!!.selectedContract.value = selected
            } ?: run {
                getAppViewModel()!!.selectedContract.value = contracts.firstOrNull()
            }
        }

    }

    /**
     * Re-filters the documents already loaded without fetching them again.
     */
    override fun updateContent() {
        applyFilters()
    }

    /**
     * Does nothing without a selected contract; otherwise it toggles the contract popup and logs
     * the screen when the popup opens.
     */
    override fun showIdentitiesPopup() {
        if (getAppViewModel()?.selectedContract?.value == null) return

        if (popup == null) {
            popup = ContractsPopup.create(
                layoutInflater,
                contracts,
                getAppViewModel()?.selectedContract?.value!!,
                this,
                view!!.height - containerIdentity.height
            )
            popup?.showAsDropDown(containerIdentity, 0, 0, Gravity.END)
            analytics.logScreen("Page.Identities", requireActivity(), bundleOf())
        } else {
            popup?.dismiss()
            popup = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stores the popup's list, refreshes the reset link, rebuilds the rows and then relabels
     * btnOms from the new selection.
     */
    override fun onFilterChanged(selectedContracts: ArrayList<Contract>) {
        this.selectedContracts = selectedContracts
        updateResetFilterVisibility()
        applyFilters()
        updateOmsButton()
    }

    /**
     * The reset link is shown whenever any filter differs from its default: a date range, search
     * text, a category other than All, selected contracts or a visible btnOms.
     */
    private fun updateResetFilterVisibility() {
        this@PaymentDocumentsFragment.txtResetFilter.visibility =
            if (this.dateFrom != null ||
                this@PaymentDocumentsFragment.txtSearch.text.isNotEmpty() ||
                listOf(
                    imgOther, imgEl,
                    imgGas, imgServices
                ).any { view ->
                    view.isSelected
                } || (selectedContracts.isNotEmpty() || btnOms.visibility == View.VISIBLE)
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Electricity and gas codes get their own icon and tint, "XX" gets the briefcase, and any
     * other code falls back to the person icon.
     */
    private fun setSparteIcon(icon: ImageView, sparte: String) {
        when {
            sparte.isE2() -> {
                icon.setImageResource(R.drawable.ic_mitabex_picto_lightning)
                icon.setImageTint(R.color.violetLight)
            }
            sparte.isO2() -> {
                icon.setImageResource(R.drawable.ic_flame)
                icon.setImageTint(R.color.blueLight)

            }
            sparte == "XX" -> {
                icon.setImageResource(R.drawable.ic_mitabex_picto_briefcase)
                icon.setImageTint(R.color.colorAccent)
            }
            else -> {
                icon.setImageResource(R.drawable.ic_person)
                icon.setImageTint(R.color.colorAccent)
            }
        }
    }

    /**
     * groupBy counts distinct addresses: two contracts at the same address give one group, so that
     * address is shown; two or more addresses get a generic second line instead.
     */
    private fun updateOmsButton() {
        if (this.selectedContracts.isEmpty()) {
            this@PaymentDocumentsFragment.btnOms.text = "Místo spotřeby"
        } else {

            val addresses = selectedContracts.groupBy { c -> c.ADDRESS }

            if (addresses.size == 1) {
                this@PaymentDocumentsFragment.btnOms.text = Html.fromHtml(
                    "<small>Místo spotřeby</small><br>" +
                            selectedContracts.first().ADDRESS
                )
            } else {
                this@PaymentDocumentsFragment.btnOms.text = Html.fromHtml(
                    "<small>Místo spotřeby</small><br>" +
                            "více míst spotřeby"
                )
            }
        }
    }

}
