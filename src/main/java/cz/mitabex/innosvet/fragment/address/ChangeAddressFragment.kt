/*
 * Collects a new correspondence address for the contract chosen in the view model and sends it for
 * that contract and for any other contracts the user ticks. The street field asks the view model
 * for suggestions once the text passes two characters. Picking a suggestion fills the other fields
 * and starts validateAddress, which may refine street and etPart. initViewModelState builds the
 * tickable list of other contracts and loads the current address into correspondenceAddress. Next
 * runs requestAddressChange one contract at a time, and only after the last success does
 * sendActivityData submit an activity holding the old and new values and navigate to the
 * confirmation screen. The fields street, selectedContracts, suggestions and correspondenceAddress
 * carry state between these steps.
 */
package cz.mitabex.innosvet.fragment.address

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.ChangeAddressRequest
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.SuggestedAddressResponse
import cz.mitabex.innosvet.api.Response.ZContractCorrAddr
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.hideKeyboard
import app.helpers.setClickAction
import app.helpers.setDisabledStyle
import app.helpers.setEnabledStyle
import app.helpers.setImageTint
import app.viewmodel.ContractViewModel
import java.util.ArrayList

/**
 * The form fields live in the fragment's view, so every helper reaches them through view!!; they
 * may only run while that view exists.
 */
class ChangeAddressFragment : BaseViewModelFragment<ContractViewModel>() {
    /**
     * Filled when the contract set loads; sendActivityData reads the old address from it and sends
     * empty old parameters while it is still null.
     */
    private var correspondenceAddress : ZContractCorrAddr?= null
    /**
     * The last suggestion list fetched; the street watcher compares typed text against it to tell
     * a chosen suggestion from free typing.
     */
    private var suggestions: List<SuggestedAddressResponse.Suggestion>? = null
    private var addressSelected = false
    /**
     * The street name sent in both requests. It holds typed text, is cleared when a suggestion is
     * picked, and is then set from validateAddress's first result, so it can differ from the text
     * shown in etStreet.
     */
    private var street: String? = ""
    /**
     * Other contracts the user ticked, in ticking order; the commodity contract is never stored
     * here and is added only to the copy built on Next.
     */
    private val selectedContracts = ArrayList<Contract>()

    override fun getLayoutResId() = R.layout.fragment_change_corr_address

    override fun getTitleResId() = R.string.page_corrAddress_changeAddressTitle

    override fun createViewModel() = ContractViewModel()

    /**
     * Wires the views once: the help icon, the PO box toggle, the Next button, a watcher on each
     * required field, and suggestion picking on etStreet.
     */
    override fun initViews() {
        // The form starts empty, so isFormValid is false and the button starts in the disabled
        // style.
        view!!.findViewById<Button>(R.id.btnNext).setDisabledStyle()
        view!!.findViewById<ImageView>(R.id.imgButton_help).setClickAction{
            showMessage(getString(R.string.page_corrAddress_help))
        }
        // The selected state of cbPOBox is what isFormValid and both requests read. Hiding
        // etPOBox keeps its text, but it is sent only while the box is checked.
        view!!.findViewById<LinearLayout>(R.id.cbPOBox).setClickAction {
            this@ChangeAddressFragment.view!!.findViewById<LinearLayout>(R.id.cbPOBox).apply {
                isSelected = !isSelected
                this@ChangeAddressFragment.view!!.findViewById<EditText>(R.id.etPOBox).visibility = if (isSelected) View.VISIBLE else View.GONE
                this@ChangeAddressFragment.view!!.findViewById<TextView>(R.id.etPOBoxLabel).visibility = if (isSelected) View.VISIBLE else View.GONE
                if (isSelected) {
                    this@ChangeAddressFragment.view!!.findViewById<ImageView>(R.id.cb_po_box_mark).setImageResource(R.drawable.ic_check)
                    this@ChangeAddressFragment.view!!.findViewById<TextView>(R.id.cb_po_box_text).setTextColor(resources.getColor(R.color.colorPrimary))
                } else {
                    this@ChangeAddressFragment.view!!.findViewById<ImageView>(R.id.cb_po_box_mark).setImageDrawable(null)
                    this@ChangeAddressFragment.view!!.findViewById<TextView>(R.id.cb_po_box_text).setTextColor(resources.getColor(R.color.colorAccent))
                }
                updateNextButton()
            }
        }
        // The click checks isFormValid again, because the button's style alone decides nothing
        // here.
        view!!.findViewById<Button>(R.id.btnNext).setClickAction {
            if (isFormValid()) {
                // The copy keeps selectedContracts unchanged, since sendActivityData later builds
                // OM2 onward from it and would otherwise list the commodity contract twice.
                val contracts = ArrayList(selectedContracts)
                // The commodity contract goes last. With ticked contracts A and B the list is [A,
                // B, commodity], which gives six requests: three with "X", then the same three
                // without it.
                contracts.add(appViewModel?.commodityContract!!)
                requestAddressChange(contracts, 0, true)
            }
        }

        view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val addressText = s.toString()
                val selectedAddress = suggestions?.find {
                    it.values!!.wholeAddress == addressText || it.values!!.street == addressText
                }
                // Text equal to a suggestion's wholeAddress or street counts as a chosen
                // suggestion. The dropdown closes and there is no new lookup, but street still
                // takes the text.
                if (selectedAddress != null) {
                    this@ChangeAddressFragment.view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).dismissDropDown()
                    street = addressText
                } else {
                    // Lookup starts at three characters: two typed characters only update street
                    // and the button, and the third one sends a request. Each such keystroke
                    // starts and observes a new lookup.
                    if (s!!.length > 2) {
                        appViewModel?.getSuggestedAddress(s.toString())?.observe(viewLifecycleOwner) {
                            when {
                                it.isSuccess -> {
                                    // This replaces the previous list and the adapter whose
                                    // shown items onItemClick reads.
                                    suggestions = it.data?.suggestions!!
                                    val adapter = ArrayAdapter<SuggestedAddressResponse.Suggestion>(
                                        requireContext(), R.layout.item_text,
                                        suggestions!!
                                    )
                                    this@ChangeAddressFragment.view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).setAdapter(adapter)
                                    this@ChangeAddressFragment.view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).showDropDown()
                                }
                                // On error the old list and adapter stay in place.
                                it.isError -> showError(it.exception)
                            }
                        }
                    }
                    // The street is not part of isFormValid, but the button is refreshed on every
                    // non-matching edit.
                    updateNextButton()
                    // Free text with no matching suggestion is sent as typed.
                    street = s.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        // City, house number, postal code and PO box only refresh the button on each change.
        // etOriantNumber and etPart have no watcher because isFormValid does not read them; their
        // text is read only when sending.
        view!!.findViewById<EditText>(R.id.etCity).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateNextButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        view!!.findViewById<EditText>(R.id.etNumber).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateNextButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        view!!.findViewById<EditText>(R.id.etPostalCode).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateNextButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        view!!.findViewById<EditText>(R.id.etPOBox).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateNextButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        // Picking a suggestion overwrites city, number, orientation number, postal code and part,
        // then asks validateAddress to fill the part.
        view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                this@ChangeAddressFragment.view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).dismissDropDown()
                addressSelected = true
                // The position counts in the shown, possibly filtered, list, so the item comes from
                // the adapter rather than from suggestions.
                (this@ChangeAddressFragment.view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).adapter?.getItem(position) as? SuggestedAddressResponse.Suggestion)?.let {
                    this@ChangeAddressFragment.view!!.findViewById<EditText>(R.id.etCity).setText(it.values!!.municipalCity)
                    // This setText fires the street watcher, but the text equals the suggestion's
                    // street, so the watcher counts it as a match and leaves the suggestion list
                    // alone.
                    this@ChangeAddressFragment.view!!.findViewById<AutoCompleteTextView>(R.id.etStreet).setText(it.values!!.street)
                    // The number is split on "/": for "č.p. 123/4" etNumber gets " 123" and
                    // etOriantNumber gets "4". Without a slash the second part is null and
                    // etOriantNumber ends up empty.
                    val numbers = it.values!!.number?.split("/")
                    // "ev.č." is respaced to "ev. č.", and "č.p." is removed, leaving any space
                    // that followed it.
                    this@ChangeAddressFragment.view!!.findViewById<EditText>(R.id.etNumber).setText(numbers?.getOrNull(0)?.replace("ev.č.", "ev. č.")?.replace("č.p.", ""))
                    this@ChangeAddressFragment.view!!.findViewById<EditText>(R.id.etOriantNumber).setText(numbers?.getOrNull(1))
                    this@ChangeAddressFragment.view!!.findViewById<EditText>(R.id.etPostalCode).setText(it.values!!.zip)
                    // Cleared so a part from an earlier pick does not remain if validation returns
                    // no address.
                    this@ChangeAddressFragment.view!!.findViewById<EditText>(R.id.etPart).setText("")
                    // Runs after the etStreet setText above has set street through the watcher, so
                    // street stays empty until validateAddress answers. If that returns no
                    // address, street stays empty.
                    street = ""
                    // The suggestion's wholeAddress is what is passed as the address id.
                    validateAddress(it.values!!.wholeAddress!!)
                }
                mainActivity?.hideKeyboard()
            }
        }
    }

    /**
     * Takes only the first returned address. It writes partName into etPart, which has no watcher,
     * and overwrites street. An empty result leaves both as they were, and an error is only shown.
     */
    private fun validateAddress(addressId: String) {
        appViewModel?.validateAddress(addressId)?.observe(viewLifecycleOwner) {
            when {
                it.isSuccess -> {
                    it.data?.result?.addresses?.firstOrNull()?.values?.let {address ->
                        view!!.findViewById<EditText>(R.id.etPart).setText(address.partName)
                        street = address.street
                    }
                }
                it.isError -> showError(it.exception)
            }
        }
    }

    /**
     * Pan mode keeps the window from resizing while the keyboard covers the lower fields;
     * onDestroy switches the activity back to resize mode.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * The contract list is built from data already in the view model, while the current address
     * arrives later through the observer.
     */
    override fun initViewModelState() {
        fillContracts()
        observeContractChanges()
    }

    /**
     * Lists the view model's contracts except the selected one and except those with status "R" or
     * "Q". The label shows when any remain, though rows are made only for commodity contracts.
     * Rows are appended to contract_container, which is not cleared here.
     */
    private fun fillContracts() {
        val otherContracts = appViewModel?.contracts?.filter {
            it.ITEM_GUID != appViewModel!!.selectedContract!!.value!!.ITEM_GUID
        }
        otherContracts?.filter{ it.STATUS != "R" && it.STATUS != "Q"}?.let{ filteredContracts ->
            if (filteredContracts.isNotEmpty()) {
                view!!.findViewById<TextView>(R.id.othersContainerLabel).visibility = View.VISIBLE
            } else {
                view!!.findViewById<TextView>(R.id.othersContainerLabel).visibility = View.GONE
            }

            // Both sorts are stable, so the second groups contracts with isEl() false first, and
            // each group keeps getOrder order. For example El(1), Gas(2), El(3) becomes Gas(2),
            // El(1), El(3).
            filteredContracts.filter { it.isCommodity() }
                .sortedBy { it.getOrder() }
                .sortedBy { it.isEl() }
                .forEach { contract ->
                    val viewItem: View = layoutInflater.inflate(
                        R.layout.item_checkable_contract,
                        view!!.findViewById(R.id.contract_container),
                        false
                    )
                    if (contract.isCommodity()) {
                        viewItem.findViewById<ImageView>(R.id.imgIcon).apply {
                            setImageResource(
                                if (contract.isEl()) R.drawable.ic_mitabex_picto_lightning else R.drawable.ic_flame
                            )
                        }
                        // Electricity rows get the lightning icon and violet tint, other commodity
                        // rows the flame icon and blue tint.
                        if (contract.isEl()) {
                            viewItem.findViewById<ImageView>(R.id.imgIcon).setImageTint(R.color.violetLight)
                            viewItem.findViewById<TextView>(R.id.contract_name).setTextColor(resources.getColor(R.color.violetLight))
                        } else {
                            viewItem.findViewById<ImageView>(R.id.imgIcon).setImageTint(R.color.blueLight)
                            viewItem.findViewById<TextView>(R.id.contract_name).setTextColor(resources.getColor(R.color.blueLight))
                        }
                    } else {
                        viewItem.findViewById<ImageView>(R.id.imgIcon).setImageResource(R.drawable.ic_nocomodity)
                    }
                    viewItem.findViewById<TextView>(R.id.contract_address).text = contract.ADDRESS
                    viewItem.findViewById<TextView>(R.id.contract_name).text = contract.getTitle()
                    // The tag holds the row's contract so the tick handler can read it back.
                    viewItem.tag = contract
                    viewItem.findViewById<ImageView>(R.id.imgCheck).setClickAction {
                        viewItem.findViewById<ImageView>(R.id.imgCheck).apply {
                            isSelected = !isSelected
                            if (isSelected) {
                                // Ticking appends, so selectedContracts keeps ticking order, which
                                // later decides OM2, OM3 and so on.
                                selectedContracts.add(viewItem.tag as Contract)
                                viewItem.findViewById<ImageView>(R.id.imgCheck).setImageResource(R.drawable.ic_check)
                            } else {
                                // Unticking removes by ITEM_GUID, which takes out every entry with
                                // that id.
                                selectedContracts.removeAll { it.ITEM_GUID == (viewItem.tag as Contract).ITEM_GUID }
                                viewItem.findViewById<ImageView>(R.id.imgCheck).setImageDrawable(null)
                            }
                        }
                    }

                    view!!.findViewById<LinearLayout>(R.id.contract_container).addView(viewItem)
                }
        }
    }

    /**
     * Every change of the selected contract starts and observes a new contract-set load, which
     * refills correspondenceAddress and the current address label.
     */
    private fun observeContractChanges() {
        appViewModel?.selectedContract?.observe(viewLifecycleOwner) {
            appViewModel?.getContractSet(it)?.observe(viewLifecycleOwner) {
                // Progress is shown on loading and hidden on success or error.
                if (it.isLoading) showProgress()
                when {
                    it.isSuccess -> {
                        it.data!!.getData()!!.apply{
                            correspondenceAddress = this.ZContractCorrAddr
                            // A null correspondence address leaves the label with "null" after the
                            // title.
                            view!!.findViewById<TextView>(R.id.et_old_address).text = "${getString(R.string.page_corrAddress_currentAddressTitle)} ${this.ZContractCorrAddr?.CORADDRESSALL}"
                        }
                        hideProgress()
                    }
                    it.isError -> {
                        hideProgress()
                        showError(it.exception)
                    }
                }
            }

        }
    }

    /**
     * City and postal code are required. The house number is required unless the PO box is
     * checked, and when it is checked its text is required too. Example: empty etNumber, PO box
     * checked with "34", city and postal code filled gives true. Street, orientation number and
     * part are never checked.
     */
    private fun isFormValid(): Boolean {
        if (view!!.findViewById<EditText>(R.id.etNumber).text.isEmpty() && !view!!.findViewById<LinearLayout>(R.id.cbPOBox).isSelected) {
            return false
        }

        if (view!!.findViewById<EditText>(R.id.etCity).text.isEmpty()) {
            return false
        }

        if (view!!.findViewById<EditText>(R.id.etPostalCode).text.isEmpty()) {
            return false
        }

        if (view!!.findViewById<LinearLayout>(R.id.cbPOBox).isSelected && view!!.findViewById<EditText>(R.id.etPOBox).text.isEmpty()) {
            return false
        }

        return true
    }

    /**
     * Only switches the style; the Next handler checks isFormValid itself before sending.
     */
    fun updateNextButton() {
        if (isFormValid()) {
            view!!.findViewById<Button>(R.id.btnNext).setEnabledStyle()
        } else {
            view!!.findViewById<Button>(R.id.btnNext).setDisabledStyle()
        }
    }

    // Sends the change for every contract with the flag "X", then once more for every contract without it.
    private fun requestAddressChange(contracts: ArrayList<Contract>, index: Int, requestForCommodity: Boolean) {
        // Nothing is sent and the chain ends if mainActivity is null.
        mainActivity?.let {
            val contractId = contracts[index].contractId
            val accountId = contracts[index].PARTNER_ID
            val addressKind = "0001"
            val streetName = street ?: ""
            val number = view!!.findViewById<EditText>(R.id.etNumber).text.toString()
            val number2 = view!!.findViewById<EditText>(R.id.etOriantNumber).text.toString()
            val city = view!!.findViewById<EditText>(R.id.etCity).text.toString()
            val cityPart = view!!.findViewById<EditText>(R.id.etPart).text.toString()
            val zip = view!!.findViewById<EditText>(R.id.etPostalCode).text.toString()
            // The PO box text counts only while the box is checked; hidden text is sent as "".
            val poBox = if (view!!.findViewById<LinearLayout>(R.id.cbPOBox).isSelected) view!!.findViewById<EditText>(R.id.etPOBox).text.toString() else ""
            // The contract title is used in the error message if this request fails.
            val contractType = contracts[index].getTitle()

            val addressRequest = ChangeAddressRequest(
                accountId ?: "",
                addressKind,
                streetName,
                number,
                number2,
                city,
                cityPart,
                zip,
                contractId,
                poBox,
                if (requestForCommodity) "X" else ""
            )
            // The next request starts only from this one's success callback, so the requests run
            // strictly one after another. Progress stays shown across the chain until
            // sendActivityData hides it.
            it.viewModel.changeAddress(addressRequest).observe(viewLifecycleOwner) {
                when {
                    it.isLoading -> showProgress()
                    it.isSuccess -> {
                        // For three contracts, indexes 0, 1 and 2 go with "X". At index 2, size 3
                        // is not greater than 3, so the second pass starts at index 0 with "".
                        // After its index 2 the activity is sent.
                        if (contracts.size > index + 1) {
                            requestAddressChange(contracts, index + 1, requestForCommodity)
                        } else {
                            if (requestForCommodity) {
                                requestAddressChange(contracts, 0, false)
                            } else {
                                sendActivityData()
                            }
                        }
                    }
                    // An error stops the chain where it is. Earlier successful changes stay in
                    // place, no activity is sent, and the message names the failing contract.
                    it.isError -> {
                        hideProgress()
                        showMessage(getString(R.string.page_corrAddress_error, contractType))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Builds one activity for the commodity contract with the old address from
     * correspondenceAddress, the new values read from the fields, and one OM pair per contract. It
     * runs only after every change request has succeeded.
     */
    private fun sendActivityData() {
        mainActivity?.let {
            val contractId = appViewModel?.commodityContract?.contractId
            val accountId = appViewModel?.commodityContract?.PARTNER_ID

            // Falls back to a fixed placeholder when no EAN is known for the contract
            val ean = if (it.eans.containsKey(contractId)) it.eans[contractId]!! else "111111111111111111"
            val vstelle = appViewModel?.commodityContract?.VSTELLE
            val contractAddress = appViewModel?.commodityContract?.ADDRESS
            val streetName = street ?: ""
            val number = view!!.findViewById<EditText>(R.id.etNumber).text.toString()
            val number2 = view!!.findViewById<EditText>(R.id.etOriantNumber).text.toString()
            val city = view!!.findViewById<EditText>(R.id.etCity).text.toString()
            val cityPart = view!!.findViewById<EditText>(R.id.etPart).text.toString()
            val zip = view!!.findViewById<EditText>(R.id.etPostalCode).text.toString()
            val poBox = if (view!!.findViewById<LinearLayout>(R.id.cbPOBox).isSelected) view!!.findViewById<EditText>(R.id.etPOBox).text.toString() else ""
            val address = correspondenceAddress

            // Without a PO box: street "Main", number "12", city "Town", zip "11000" gives "Main
            // 12 Town 11000". With PO box "34" it gives "P.O. Box 34, 11000 Town".
            val newAddress = if (!view!!.findViewById<LinearLayout>(R.id.cbPOBox).isSelected) "$streetName $number $city $zip" else "P.O. Box $poBox, $zip $city"

            // Starts from the commodity contract's VSTELLE and appends each ticked one: "A" with B
            // and C ticked gives "A, B, C". A null start shows as "null".
            val allVStelle = selectedContracts.fold(vstelle, {acc: String?, contract: Contract -> "$acc, ${contract.VSTELLE}"})

            val oldValue = address?.CORADDRESSALL
            val activityContent = "Stará hodnota: $oldValue \\\\nNová hodnota: $newAddress \\\\nPro seznam vybraných míst spotřeby: $allVStelle"

            var activityRequest = CreateActivityRequest(
                "Změna korespondenční adresy - Android",
                activityContent,
                accountId ?: "",
                ean,
                null,
                "CADDR",
                null
            )
            // The parameter set is cleared so it holds only the parameters added below, in this
            // order.
            activityRequest.d.Process = "CADDR"
            activityRequest.d.ZCreateActivityParametersSet.clear()
            // Old values come from correspondenceAddress, and each one is "" when that address or
            // field is null.
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "STREET_OLD",
                    address?.CORSTREET ?: ""
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "HOUSE_NUM1_OLD",
                    address?.CORSTRNUMBER ?: ""
                )
            )
            // The old second house number is always sent empty.
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "HOUSE_NUM2_OLD",
                    ""
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "CITY1_OLD",
                    address?.CORCITY ?: ""
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "CITY2_OLD",
                    address?.CORCITYPART ?: ""
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "POST_CODE_OLD",
                    address?.CORPOSTALCODE ?: ""
                )
            )
            // The new values are the same strings that were sent in the change requests.
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "STREET_NEW",
                    streetName
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "HOUSE_NUM1_NEW",
                    number
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "HOUSE_NUM2_NEW",
                    number2
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "CITY1_NEW",
                    city
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "CITY2_NEW",
                    cityPart
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "POST_CODE_NEW",
                    zip
                )
            )
            // PO_BOX_NEW is added only when the PO box is checked and its field has text.
            if (poBox.isNotEmpty()) {
                activityRequest.d.ZCreateActivityParametersSet.add(
                    CreateActivityRequest.Parameter(
                        "PO_BOX_NEW",
                        poBox
                    )
                )
            }
            // OM1 is always the commodity contract, whether or not other contracts were ticked.
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "OM1",
                    vstelle ?: ""
                )
            )
            activityRequest.d.ZCreateActivityParametersSet.add(
                CreateActivityRequest.Parameter(
                    "OM1_ADR",
                    contractAddress ?: ""
                )
            )

            // Ticked contracts number from 2 in ticking order: with two ticked, OM2, OM2_ADR, OM3
            // and OM3_ADR are added.
            var index = 2
            selectedContracts.forEach {
                activityRequest.d.ZCreateActivityParametersSet.add(
                    CreateActivityRequest.Parameter(
                        "OM$index",
                        it.VSTELLE ?: ""
                    )
                )
                activityRequest.d.ZCreateActivityParametersSet.add(
                    CreateActivityRequest.Parameter(
                        "OM${index}_ADR",
                        it.ADDRESS ?: ""
                    )
                )
                index++
            }

            // Contract titles, commodity contract first, passed to the confirmation screen.
            var allAddresses = appViewModel?.commodityContract?.getTitle()
            selectedContracts.forEach { contract -> allAddresses += ", ${contract.getTitle()}" }

            // On success the confirmation screen gets the new address under DATA and the contract
            // titles under ITEM. On error the address changes are already done and only the error
            // is shown.
            it.viewModel.submitActivity(activityRequest)?.observe(viewLifecycleOwner) {
                when {
                    it.isLoading -> showProgress()
                    it.isSuccess -> {
                        hideProgress()
                        navigate(
                            ConfirmAddressChangedFragment(),
                            bundleOf(
                                ParamKey.DATA.name to newAddress,
                                ParamKey.ITEM.name to allAddresses
                            ),
                            view?.findViewById<Button>(R.id.btnNext)
                        )
                    }
                    it.isError -> {
                        hideProgress()
                        showError(it.exception)
                    }
                }
            }
        }
    }
}
