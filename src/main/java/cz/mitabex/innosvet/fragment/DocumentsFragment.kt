/*
 * Shows a list of documents for the selected identity, filtered to energy or service documents,
 * and opens a chosen document as a PDF. Documents are loaded once in initViewModelState using a
 * filter code picked from the showEnergy argument. rebuildDocumentList then filters them against
 * the current contract, groups them into dated sections and inflates one row per document. The
 * TabLayout listener switches the contracts list between commodity and non-commodity contracts,
 * and publishes a contract or rebuilds the list directly. Tapping a row stores its id in
 * selectedDocumentId, and showContract uses that id to fetch the PDF once storage permission is
 * granted.
 */
package cz.mitabex.innosvet.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.DocumentsResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.formatDateOrEmpty
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import ui.popup.ContractsPopup
import app.viewmodel.ContractViewModel

class DocumentsFragment : BaseContractViewModelFragment<ContractViewModel>(), IRootFragment {

    companion object {
        /**
         * Document filter type for energy contracts
         */
        private var energyTypeCode = "ENRG"

        /**
         * Document filter type for service contracts
         */
        private var servicesTypeCode = "SRVC"
    }

    /**
     * Read lazily from the arguments, which must contain the VALUE key. It chooses the filter code
     * for loading, the filter used on first build, the screen title and whether the services tab
     * is selected at start.
     */
    private val showEnergy by lazy { arguments!!.getBoolean(ParamKey.VALUE.name) }
    /**
     * Set when the services tab had no service contracts and fell back to all contracts.
     * The energy tab then rebuilds the list directly instead of selecting a contract.
     */
    private var fallbackPending = false

    /**
     * Loaded identities
     */
    private lateinit var contracts: List<Contract>

    /**
     * Document identification for which the PDF has been requested.
     */
    private lateinit var selectedDocumentId: String

    /**
     * Loaded documents
     */
    private var documents: List<DocumentsResponse.Document>? = null

    /**
     * Create UI header
     */
    private fun addSectionHeader(month: String?, forEnergy: Boolean) {
        // Create header
        val view = layoutInflater.inflate(R.layout.item_two_texts_big_normal,
                requireView().findViewById<LinearLayout>(ViewIds.documentsContainer), false)

        // A non-null group key gets the categorised title plus a "valid from" line built from the
        // formatted key. Documents without a key get an uncategorised title, with a separate
        // energy variant, and the second line is hidden.
        if (month != null) {
            view.findViewById<TextView>(ViewIds.txtLineBig1).text = getString(R.string.page_documents_sectionTitle_categorised)
            view.findViewById<TextView>(ViewIds.txtLine2).text =
                    getString(R.string.page_documents_validFrom, month.formatDateOrEmpty())
        } else {
            if (forEnergy) {
                view.findViewById<TextView>(ViewIds.txtLineBig1).text = getString(R.string.page_documents_sectionTitle_uncategorised_energy)
            } else {
                view.findViewById<TextView>(ViewIds.txtLineBig1).text = getString(R.string.page_documents_sectionTitle_uncategorised)
            }
            view.findViewById<TextView>(ViewIds.txtLine2).visibility = View.GONE
        }

        requireView().findViewById<LinearLayout>(ViewIds.documentsContainer).addView(view)
    }

    /**
     * Add a list of document items to the UI within one section.
     */
    private fun addDocumentItems(documents: List<DocumentsResponse.Document>?) {
        // A null list adds nothing, so a missing group key lookup leaves the section header
        // without items.
        documents?.forEach {
            // Create the documnet view
            val view = layoutInflater.inflate(R.layout.item_document,
                    requireView().findViewById<LinearLayout>(ViewIds.documentsContainer), false)

            view.findViewById<TextView>(ViewIds.txtTitle).text = it.FileDesc

            // Description is optional
            if (!TextUtils.isEmpty(it.Description)) {
                view.findViewById<TextView>(ViewIds.txtDesc).apply {
                    text = it.Description
                    visibility = View.VISIBLE
                }
            } else {
                view.findViewById<TextView>(ViewIds.txtDesc).visibility = View.GONE
            }

            // The attachment id is kept on the view, so both click handlers read the id of their
            // own row rather than a loop variable.
            view.tag = it.AttachSri

            // UI is built, now add some interactivity
            requireView().findViewById<LinearLayout>(ViewIds.documentsContainer).addView(view)

            // The whole row and its button run the same action. The id is stored in a field, not
            // passed as an argument, so the permission callback can reuse it later.
            view.setClickAction {
                selectedDocumentId = view.tag as String
                showContract()
            }
            view.findViewById<Button>(ViewIds.btnShowContract).setClickAction {
                selectedDocumentId = view.tag as String
                showContract()
            }
        }
    }

    /**
     * Constructs the list of documents according to the given filter
     */
    private fun rebuildDocumentList(forEnergy: Boolean) {
        // Reset list, set all states to not visible.
        requireView().findViewById<LinearLayout>(ViewIds.documentsContainer).removeAllViews()
        // The empty label is hidden first, so it only reappears when the filter below leaves
        // nothing. When documents is still null, the container stays cleared and nothing is shown.
        requireView().findViewById<TextView>(ViewIds.txtEmpty).visibility = View.GONE

        // Prepare filtered list
        documents?.let {
            // The filters run against the currently selected contract. Energy keeps documents with
            // the contract's Sparte and VSTELLE. Services drops the three listed Sparte codes and
            // also needs VSTELLE and SERVICE_GROUP to match.
            var filteredDocuments: List<DocumentsResponse.Document>

            if (forEnergy) {
                filteredDocuments = it.filter { it.Sparte == contract.SPARTE }
                filteredDocuments = filteredDocuments.filter { it.Vstele == contract.VSTELLE }
            } else {
                filteredDocuments = it.filter { it.Sparte != "O2" && it.Sparte != "E2" && it.Sparte != "02" }
                filteredDocuments = filteredDocuments.filter { it.Vstele == contract.VSTELLE }
                filteredDocuments = filteredDocuments.filter { it.ServiceGroup == contract.SERVICE_GROUP }
            }

            // Show empty state in case of no documents
            if (filteredDocuments.isEmpty()) {
                requireView().findViewById<TextView>(ViewIds.txtEmpty).visibility = View.VISIBLE
            } else {
                // Remove all items and add section headers and items.
                requireView().findViewById<LinearLayout>(ViewIds.documentsContainer).removeAllViews()

                // Group data by ZCONTPLN and then sort the groups
                val groups = LinkedHashMap<String?, MutableList<DocumentsResponse.Document>>()
                filteredDocuments.forEach {
                    // LinkedHashMap keeps a null ZContPln as its own key, so documents without a
                    // key form one group.
                    groups.getOrPut(it.ZContPln) { mutableListOf() }.add(it)
                }
                // Kotlin orders null below any string, so a descending sort puts the null group
                // last. For example, keys "b", null and "a" give the sections "b", "a", then the
                // uncategorised one.
                for (month in groups.keys.sortedByDescending { it }) {
                    // Create the section header.
                    addSectionHeader(month, forEnergy)
                    // Fill the subgroup with items.
                    addDocumentItems(groups[month])
                }
            }
        }
    }

    /**
     * This is also re-entered from onPermissionsGranted, and it relies on selectedDocumentId
     * having been set by a row click before the permission request.
     */
    private fun showContract() {
        analytics.trackEvent("Button.DocumentsShowContract")
        if (fileManager.hasStoragePermission()) {
            showProgress()

            // Progress is shown before observing, so a loading response needs no handling. Success
            // decodes the base64 CONTENT and opens it under FILENAME, and an error is reported
            // after progress is hidden.
            viewModel.getPdf(selectedDocumentId).observe(viewLifecycleOwner, Observer { response ->
                if (response.isSuccess) {
                    hideProgress()
                    // Save the PDF loaded from server.
                    response.data!!.getData()!!.apply {
                        // Save the file.
                        fileManager.openPdfFromBase64(FILENAME, CONTENT!!)
                    }
                } else if (response.isError) {
                    hideProgress()
                    // Present the error.
                    reportError(response.exception)
                }
            })

        } else {
            // Ask for required permissions, than call this method.
            fileManager.requestStoragePermission(this)
        }
    }

    override fun createViewModel(): ContractViewModel = ContractViewModel()

    /**
     * Retries the PDF request that was interrupted by the storage permission prompt.
     */
    override fun onPermissionsGranted() {
        showContract()
    }

    override fun initViews() {
        // Add contract switch listener
        requireView().findViewById<TabLayout>(ViewIds.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // do nothing
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // do nothing
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Both branches reassign contracts, which is the list that showIdentitiesPopup
                // offers. They either publish a contract to selectedContract or call
                // rebuildDocumentList themselves when there is nothing to publish.
                when (tab!!.position) {
                    0 -> {
                        contracts = navigationHost?.contracts!!.filter { it.isCommodity() }
                        // Set by the services branch when it fell back to all contracts. Switching
                        // back to energy then rebuilds immediately and clears the flag, instead of
                        // publishing the first commodity contract.
                        if (fallbackPending) {
                            fallbackPending = false
                            rebuildDocumentList(true)
                        } else {
                            val restoredContract = contracts.firstOrNull()
                            if (restoredContract != null) {
                                navigationHost?.selectedContract?.value = restoredContract
                            } else {
                                // With no commodity contracts nothing can be selected, so the list
                                // is rebuilt against whatever contract is still current.
                                rebuildDocumentList(true)
                            }
                        }

                        requireView().findViewById<TextView>(ViewIds.txtBanner).text =
                                getString(R.string.page_documents_banner_energy)

                        // Track
                        analytics.trackEvent("Button.DocumentsEnergyTab")
                        trackEvent("Page.Documents.Energy")
                    }
                    1 -> {
                        contracts = navigationHost?.contracts!!.filter { !it.isCommodity() }
                        val restoredContract = contracts.firstOrNull()
                        if (restoredContract != null) {
                            fallbackPending = false
                            navigationHost?.selectedContract?.value = restoredContract
                        } else {
                            // With no service contracts, the popup offers all contracts and the
                            // list is rebuilt with the services filter. The flag makes the next
                            // energy selection take the direct rebuild path.
                            fallbackPending = true
                            // No service contracts, fall back to all contracts
                            contracts = navigationHost?.contracts!!
                            rebuildDocumentList(false)
                        }

                        requireView().findViewById<TextView>(ViewIds.txtBanner).text =
                                getString(R.string.page_documents_banner_services)

                        // Track
                        analytics.trackEvent("Button.DocumentsServicesTab")
                        trackEvent("Page.Documents.Services")
                    }
                }
            }
        })
    }

    /**
     * The request is only made while an identity is selected. Loading hides the content and the
     * empty label, success stores the results and builds the list, and an error shows the empty
     * label as the error state.
     */
    override fun initViewModelState() {
        // Get data
        navigationHost?.selectedIdentity?.value?.let {
            val type = if (showEnergy) energyTypeCode else servicesTypeCode
            viewModel.getDocumentsWithFilter(it, type).observe(viewLifecycleOwner, Observer { response ->
                if (response.isLoading) {
                    showProgress()

                    // Hide the content container
                    requireView().findViewById<LinearLayout>(ViewIds.container).visibility = View.GONE

                    // Remove error state
                    requireView().findViewById<TextView>(ViewIds.txtEmpty).visibility = View.GONE
                } else if (response.isSuccess) {
                    hideProgress()

                    // Show the content container
                    requireView().findViewById<LinearLayout>(ViewIds.container).visibility = View.VISIBLE

                    // Create and add main sections
                    documents = response.data?.getResults()
                    // The first build uses the showEnergy argument, not the tab position.
                    rebuildDocumentList(showEnergy)

                } else if (response.isError) {
                    hideProgress()

                    // Present the error.
                    reportError(response.exception)

                    // Show error layout
                    requireView().findViewById<TextView>(ViewIds.txtEmpty).visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * The tab position still decides the filter even though the tab strip is hidden in
     * onViewCreated. Position 0 means energy, any other position means services.
     */
    override fun updateContent() {
        // Filtr The document by selected TAB
        val showGas = requireView().findViewById<TabLayout>(ViewIds.tabs).selectedTabPosition == 0

        // Rebuild the document list
        rebuildDocumentList(showGas)
    }

    /**
     * Toggles the popup: the first call creates and shows it, the next dismisses it and clears the
     * reference. Nothing happens while no contract is selected.
     */
    override fun showIdentitiesPopup() {
        // Show identities popup window
        if (navigationHost?.selectedContract?.value != null) {
            if (popup == null) {
                // The popup is given the fragment height minus the identity bar height, which is
                // the space below the bar where it drops down.
                popup = ContractsPopup.create(layoutInflater,
                        contracts,
                        navigationHost?.selectedContract?.value!!,
                        this,
                        view!!.height - requireView().findViewById<RelativeLayout>(ViewIds.containerIdentity).height)
                popup?.showAsDropDown(requireView().findViewById<RelativeLayout>(ViewIds.containerIdentity), 0, 0, Gravity.END)
                analytics.logScreen("Page.Identities", requireActivity(), bundleOf())

            } else {
                popup?.dismiss()
                popup = null
            }
        }
    }

    override fun getTitleResId(): Int = R.string.page_documents_title
    override fun getLayoutResId(): Int = R.layout.fragment_documents
    override fun isRefreshEnabled(): Boolean = false
    override fun isContainerClickable(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Animates the shared element from the screen that opened this fragment.
        sharedElementEnterTransition = MaterialContainerTransform()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hide tabs
        requireView().findViewById<TabLayout>(ViewIds.tabs).visibility = View.GONE

        // Get energy contracts and select default.
        navigationHost?.contracts?.let {
            // The commodity contracts become the starting list. A contract passed in the arguments
            // takes precedence over the first one, which may be null when there are none.
            contracts = it.filter { it.isCommodity() }
            val roorRestoredContract = arguments?.getSerializable(ParamKey.CONTRACT.name) as Contract?
            if (roorRestoredContract != null) {
                navigationHost!!.selectedContract.value = roorRestoredContract
            } else {
                navigationHost!!.selectedContract.value = contracts.firstOrNull()
            }

            if (!showEnergy) {
                // Selecting tab 1 lets the services branch of the listener from initViews run,
                // which replaces contracts with the non-commodity list and may set
                // fallbackPending.
                requireView().findViewById<TabLayout>(ViewIds.tabs).getTabAt(1)?.select()
            }
        }

        // Show the up button.
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title follows the argument, not the selected tab.
        activity?.setTitle(getString(if (showEnergy) R.string.page_documents_energy_filter else R.string.page_documents_services_filter))
    }
}
