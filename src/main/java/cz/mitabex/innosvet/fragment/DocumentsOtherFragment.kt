/*
 * Shows a contract's "other" documents, lets the user narrow them by type icon, search text and a
 * date range, and opens a chosen document as a PDF. onViewCreated picks the selected contract,
 * then initViewModelState loads the documents for the selected identity once and caches them in
 * documents. Every filter control, and updateContent, calls refreshDocuments, which rebuilds the
 * list from that cache without a new request. Tapping a row stores its AttachSri into
 * selectedDocumentId, and openDocumentFromTag fetches the PDF; it runs again from
 * onPermissionsGranted if storage permission had to be requested first.
 */
package cz.mitabex.innosvet.fragment

import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.helpers.ValueFormatter
import app.helpers.formatDateOrEmpty
import app.helpers.isE2
import app.helpers.isO2
import app.helpers.parseTimestamp
import app.helpers.setClickAction
import app.helpers.setImageTint
import app.viewmodel.ContractViewModel
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.DocumentsResponse
import cz.mitabex.innosvet.api.Response.PdfResponse
import cz.mitabex.innosvet.api.Response.Result
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_other_documents.*
import kotlinx.android.synthetic.main.item_document_other.view.*
import repository.Resource
import ui.popup.ContractsPopup
import ui.popup.DocumentsFilterPopup

class DocumentsOtherFragment :
    BaseContractViewModelFragment<ContractViewModel>(), IRootFragment,
    DocumentsFilterPopup.DateRangeListener {

    /**
     * startDate and endDate are set together by onRangeSelected and cleared together by the reset
     * link. refreshDocuments checks only startDate and then unwraps endDate with !!, so they must
     * stay paired.
     */
    var startDate: Long? = null
    var endDate: Long? = null

    /**
     * Assigned by a row click just before openDocumentFromTag, which onPermissionsGranted also
     * calls and which reads this value.
     */
    private lateinit var selectedDocumentId: String
    /**
     * Holds the results of the last successful load. While it is null, refreshDocuments adds no
     * rows and shows the empty label.
     */
    private var documents: List<DocumentsResponse.Document>? = null
    /**
     * Assigned only in onViewCreated, and only when the app view model has contracts;
     * showIdentitiesPopup passes it to the contracts popup.
     */
    private lateinit var contracts: List<Contract>

    /**
     * Non-null exactly while the date-range popup is shown; the period click, handleBackPress and
     * onRangeSelected all dismiss it and reset it to null.
     */
    var filterPopup: DocumentsFilterPopup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedElementEnterTransition = MaterialContainerTransform()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        containerIdentity.visibility = View.GONE

        getAppViewModel()?.contracts?.let {
            // Only commodity contracts are kept. The fallback below selects null if none remain.
            contracts = it.filter { it.isCommodity() }
            // A contract passed in the arguments under ParamKey.CONTRACT wins over the first
            // commodity contract.
            val contract =
                arguments?.getSerializable(ParamKey.CONTRACT.name) as Contract?
            if (contract != null) {
                getAppViewModel()!!.selectedContract.value = contract
            } else {
                getAppViewModel()!!.selectedContract.value = contracts.firstOrNull()
            }
        }
    }

    /**
     * While the date popup is open, back only closes it and consumes the event.
     */
    override fun handleBackPress(): Boolean {
        if (filterPopup != null) {
            filterPopup?.dismiss()
            filterPopup = null

            return true
        }

        return super.handleBackPress()
    }

    override fun createViewModel(): ContractViewModel = ContractViewModel()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isContainerClickable(): Boolean = true

    override fun getLayoutResId() = R.layout.fragment_other_documents

    override fun getTitleResId() = R.string.page_documents_others_filter

    /**
     * The three icons act as a single choice: each click selects its own icon with its tint and
     * deselects the other two. No click turns the current icon off; only the reset link clears all
     * three.
     */
    override fun setListeners() {
        imgOther.setClickAction {
            imgOther.isSelected = true
            imgOther.setImageTint(R.color.colorAccent)

            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)

            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)

            refreshDocuments()
        }

        imgEl.setClickAction {
            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)

            imgEl.isSelected = true
            imgEl.setImageTint(R.color.violetLight)

            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)

            refreshDocuments()
        }

        imgGas.setClickAction {
            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)

            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)

            imgGas.isSelected = true
            imgGas.setImageTint(R.color.blueLight)

            refreshDocuments()
        }

        // Each text change refilters the cached documents; no request is made.
        txtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshDocuments()
            }
        })

        filterPeriod.setClickAction {
            if (filterPopup == null) {
                // The popup is sized to the fragment's root view height and anchored at the end of
                // txtType; it reports the chosen range through onRangeSelected.
                filterPopup = DocumentsFilterPopup.create(
                    layoutInflater,
                    this,
                    getView()!!.height
                )
                filterPopup?.showAsDropDown(txtType, 0, 0, Gravity.END)
            } else {
                filterPopup?.dismiss()
                filterPopup = null
            }
        }

        // Clearing non-empty search text fires the TextWatcher, which refreshes once; the explicit
        // call below refreshes again.
        txtResetFilter.setClickAction {
            startDate = null
            endDate = null

            imgOther.isSelected = false
            imgOther.setImageTint(R.color.colorPrimary)
            imgEl.isSelected = false
            imgEl.setImageTint(R.color.colorPrimary)
            imgGas.isSelected = false
            imgGas.setImageTint(R.color.colorPrimary)
            txtSearch.text.clear()

            refreshDocuments()
        }
    }

    override fun initViewModelState() {
        getAppViewModel()?.selectedIdentity?.value?.let {
            // Documents are requested only when an identity is selected, with the "OTHR" filter
            // code; the LiveData is tied to the view lifecycle.
            viewModel.getDocumentsWithFilter(it, "OTHR")
                .observe(viewLifecycleOwner, Observer<Resource<DocumentsResponse?>> { resource ->
                    when {
                        resource.isLoading -> {
                            showProgress()
                            container.visibility = View.GONE
                            txtEmpty.visibility = View.GONE
                        }
                        resource.isSuccess -> {
                            hideProgress()
                            container.visibility = View.VISIBLE
                            documents = resource.data?.getResults()
                            refreshDocuments()
                        }
                        resource.isError -> {
                            hideProgress()
                            reportError(resource.exception)
                            // documents keeps its previous value and the list is not rebuilt, so
                            // only the empty label appears beside the error report.
                            txtEmpty.visibility = View.VISIBLE
                        }
                    }
                })
        }
    }

    /**
     * Rebuilds the list from scratch. It clears the rows, updates the period label, filters by
     * date range, then by search text, then by type, and shows the empty label when no row was
     * added.
     */
    private fun refreshDocuments() {
        itemsContainer.removeAllViews()

        txtEmpty.visibility = View.GONE

        if (startDate != null) {
            txtType.text =
                String.format("%s - %s", ValueFormatter.formatLongDate(startDate!!), ValueFormatter.formatLongDate(endDate!!))
        } else {
            txtType.text = getString(R.string.page_documents_filter_select_period)
        }

        // all or no energy types selected means no filtering by type
        val isOtherType =
            (imgOther.isSelected && imgEl.isSelected && imgGas.isSelected) || (!imgOther.isSelected && !imgEl.isSelected && !imgGas.isSelected)

        // Matching is a lowercase substring test on FileDesc. An empty search keeps every document
        // with a FileDesc, and documents whose FileDesc is null are always dropped. For example,
        // "fak" matches "Faktura".
        val search = txtSearch.text.toString().toLowerCase()
        var filteredDocuments = documents

        // Both bounds are inclusive, and documents without ZContPln are dropped. For example, with
        // a range of 100..200, timestamps 100 and 200 are kept and 201 is dropped.
        if (startDate != null) {
            filteredDocuments = filteredDocuments?.filter {
                it.ZContPln != null && it.ZContPln!!.parseTimestamp() >= startDate!! && it.ZContPln!!.parseTimestamp() <= endDate!!
            }
        }

        filteredDocuments?.filter {
            it.FileDesc?.toLowerCase()?.contains(search) == true
        }?.apply {
            if (isOtherType) {
                addItems(this)
            } else {
                // For example, with only imgEl selected, only Sparte "E2" stays. "Other" excludes
                // "E2", "O2" and "02", while gas matches only "O2". If two icons were ever
                // selected at once, the first branch in this order wins.
                if (imgOther.isSelected) {
                    addItems(filter { it.Sparte != "E2" && it.Sparte != "O2" && it.Sparte != "02" })
                } else if (imgEl.isSelected) {
                    addItems(filter { it.Sparte == "E2" })
                } else if (imgGas.isSelected) {
                    addItems(filter { it.Sparte == "O2" })
                }
            }
        }

        updateResetFilterVisibility()
        txtEmpty.visibility = if (itemsContainer.childCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * The reset link shows whenever any icon is selected, a date range is set, or search text is
     * present.
     */
    private fun updateResetFilterVisibility() {
        val showFilters =
            startDate != null || txtSearch.text.isNotEmpty()

        if (imgOther.isSelected || imgEl.isSelected || imgGas.isSelected || showFilters) {
            txtResetFilter.visibility = View.VISIBLE
        } else {
            txtResetFilter.visibility = View.GONE
        }
    }

    /**
     * Inflates one row per document. The icon and tint come from the isE2/isO2 helpers applied to
     * Sparte, with null treated as an empty string, and any other value gets the person icon.
     */
    private fun addItems(documents: List<DocumentsResponse.Document>?) {
        documents?.forEach {
            val view = layoutInflater.inflate(
                R.layout.item_document_other,
                itemsContainer,
                false
            )

            if (it.Sparte.orEmpty().isE2()) {
                with(view.ivIcon) {
                    setImageResource(R.drawable.ic_mitabex_picto_lightning)
                    setImageTint(R.color.violetLight)
                }
            } else if (it.Sparte.orEmpty().isO2()) {
                with(view.ivIcon) {
                    setImageResource(R.drawable.ic_flame)
                    setImageTint(R.color.blueLight)
                }
            } else {
                with(view.ivIcon) {
                    setImageResource(R.drawable.ic_person)
                    setImageTint(R.color.colorAccent)
                }
            }

            view.txtTitle.text = it.FileDesc
            view.txtTitle.paintFlags = view.txtTitle.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            view.txtDate.text = it.ZContPln.formatDateOrEmpty()

            view.txtTitle.paintFlags = view.txtTitle.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            // Looks up the contract first by ITEM_GUID against ContractItemGuid, then by VSTELLE
            // against Vstele. It searches all app contracts, not only the commodity list. When
            // nothing matches, the address and OM fields keep their layout text.
            val contract = getAppViewModel()?.contracts?.firstOrNull { contract ->
                contract.ITEM_GUID == it.ContractItemGuid
            } ?: getAppViewModel()?.contracts?.firstOrNull { contract ->
                contract.VSTELLE == it.Vstele
            }

            contract?.let { contract ->
                view.txtAddress.text = contract.ADDRESS
                view.txtOmValue.text = contract.VSTELLE
            }

            // The tag carries AttachSri to the click handler, which reads it back as a String into
            // selectedDocumentId.
            view.tag = it.AttachSri

            itemsContainer.addView(view)

            view.setClickAction {
                selectedDocumentId = view.tag as String

                openDocumentFromTag()
            }
        }
    }

    override fun updateContent() {
        refreshDocuments()
    }

    /**
     * Both dates are stored before refreshDocuments runs, because it unwraps endDate whenever
     * startDate is set.
     */
    override fun onRangeSelected(startDate: Long, endDate: Long) {
        filterPopup?.dismiss()
        filterPopup = null

        this.endDate = endDate
        this.startDate = startDate

        refreshDocuments()
    }

    /**
     * Without storage permission it only requests it; onPermissionsGranted then re-enters here
     * with the same selectedDocumentId. With permission, it observes getPdf and hands the base64
     * CONTENT to fileManager under FILENAME. Both the success and error branches hide the progress
     * indicator.
     */
    private fun openDocumentFromTag() {
        analytics.trackEvent("Button.DocumentsShowContract")

        if (fileManager.hasStoragePermission()) {
            showProgress()
            viewModel.getPdf(selectedDocumentId)
                .observe(viewLifecycleOwner, Observer<Resource<PdfResponse?>> { resource ->
                    when {
                        resource.isSuccess -> {
                            hideProgress()

                            val result: Result = resource.data!!.getData()!!
                            fileManager.openPdfFromBase64(
                                result.FILENAME,
                                result.CONTENT!!
                            )
                        }
                        resource.isError -> {
                            hideProgress()
                            reportError(resource.exception)
                        }
                    }
                })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }

    override fun onPermissionsGranted() {
        openDocumentFromTag()
    }

    /**
     * Acts only when a contract is selected and toggles the contracts popup. The popup lists the
     * commodity contracts with the current selection, its height excludes the identity container,
     * and a screen view is logged each time it opens.
     */
    override fun showIdentitiesPopup() {
        getAppViewModel()?.selectedContract?.value?.let {
            if (popup == null) {
                popup = ContractsPopup.create(
                    layoutInflater,
                    contracts,
                    getAppViewModel()?.selectedContract?.value!!,
                    this,
                    getView()!!.height - (containerIdentity.height)

                )
                popup?.showAsDropDown(containerIdentity, 0, 0, Gravity.END)
                analytics.logScreen(
                    "Page.Identities",
                    requireActivity(),
                    bundleOf()
                )
            } else {
                popup?.dismiss()
                popup = null
            }
        }
    }

    companion object
}
