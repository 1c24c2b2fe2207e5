/*
 * Runs the form for requesting a change of permanent address. It lists the user's commodity
 * contracts, loads the stored address of the selected contract, and offers street suggestions from
 * the app view model while the user types. Picking a suggestion fills the other fields and starts
 * an address validation, which sets the city part and the street that will be sent. `updateState`
 * enables the next button only once the required fields, the consent check and at least one
 * attached photo are present. `sendData` then submits one activity request holding the old and new
 * address and the Base64 images, and opens the confirmation screen on success.
 */
package cz.mitabex.innosvet.fragment.address

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer

import app.helpers.hideKeyboard
import app.helpers.setClickAction
import app.helpers.setDisabledStyle
import app.helpers.setEnabledStyle
import app.helpers.setImageTint
import app.viewmodel.ContractViewModel

import com.vansuita.pickimage.bean.PickResult

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Response.SuggestedAddressResponse
import cz.mitabex.innosvet.api.Response.ZContractCorrAddr
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

import cz.mitabex.innosvet.R.id as ViewIds

import java.io.ByteArrayOutputStream

/**
 * Mutable form state lives in the fields below plus the view widgets; every text watcher and click
 * handler ends in `updateState`, so the next button always reflects the current inputs.
 */
class ChangePermanentAddressFragment : BaseViewModelFragment<ContractViewModel>() {

    /**
     * Stored address of the selected contract, written only by the `observeContracts` callback;
     * until that arrives, `sendData` sends empty strings for every old-address parameter.
     */
    private var contractCorrAddr: ZContractCorrAddr? = null
    /**
     * Latest suggestion list from the server, shared by the street watcher's exact-match test and
     * the adapter it feeds.
     */
    private var suggestions: List<SuggestedAddressResponse.Suggestion>? = null
    /**
     * The street value actually sent as STREET_NEW; it is set from typing, cleared by
     * `fillFromSuggestion`, and replaced by the validated street, so it can differ from the text
     * shown in the street field.
     */
    private var searchText: String? = ""

    override fun getLayoutResId() = R.layout.fragment_change_permanent_address

    override fun getTitleResId() = R.string.page_perrAddress_changeAddressTitle

    override fun createViewModel() = ContractViewModel()

    /**
     * Fills the contract list and then subscribes to the selected contract, so the old address
     * loads in the background while the list is shown.
     */
    override fun initViewModelState() {
        populateContracts()
        observeContracts()
    }

    /**
     * Returns without adding rows when the app view model or its contract list is null; otherwise
     * it adds one row per commodity contract, ordered by `viewType`.
     */
    private fun populateContracts() {
        val contracts = getAppViewModel()?.contracts ?: return

        // Electricity contracts get the lightning icon and violet tint, and the other commodities
        // get the flame icon and blue tint.
        contracts.filter { it.isCommodity() }.sortedBy { it.viewType }.forEach {

            val contractView = requireView().findViewById<LinearLayout>(ViewIds.layoutContracts)
            val view = layoutInflater!!.inflate(R.layout.item_checkable_contract, contractView, false)
            if (it.isCommodity()) {
                view.findViewById<ImageView>(ViewIds.imgIcon).setImageResource(if (it.isEl()) {
                    R.drawable.ic_mitabex_picto_lightning
                } else {
                    R.drawable.ic_flame
                })
                if (it.isEl()) {
                    view.findViewById<ImageView>(ViewIds.imgIcon).setImageTint(R.color.violetLight)
                    view.findViewById<TextView>(ViewIds.txtTitle).setTextColor(resources.getColor(R.color.violetLight))
                } else {
                    view.findViewById<ImageView>(ViewIds.imgIcon).setImageTint(R.color.blueLight)
                    view.findViewById<TextView>(ViewIds.txtTitle).setTextColor(resources.getColor(R.color.blueLight))
                }
            } else {
                view.findViewById<ImageView>(ViewIds.imgIcon).setImageResource(R.drawable.ic_nocomodity)
            }
            view.findViewById<TextView>(ViewIds.txtAddress).text = it.ADDRESS
            view.findViewById<TextView>(ViewIds.txtTitle).text = it.getTitle()
            // Rows here are for display only, so the check mark from the shared item layout is
            // hidden.
            view.findViewById<View>(ViewIds.imgCheck).visibility = View.GONE

            contractView.addView(view)
        }
    }


    /**
     * Each change of the selected contract subscribes to that contract's data set and stores its
     * address when the load succeeds; a loading state shows progress and an error is shown to the
     * user.
     */
    private fun observeContracts() {
        getAppViewModel()?.selectedContract?.observe(viewLifecycleOwner, Observer {
            getAppViewModel()?.apply {
                getContractSet(it)?.observe(viewLifecycleOwner, Observer { d ->
                    if(d.isLoading) showProgress()

                    if (d.isSuccess) {
                        // Overwrites any address loaded for an earlier selection, so `sendData`
                        // uses the address of the most recently loaded contract.
                        contractCorrAddr = d.data!!.getData()!!.ZContractCorrAddr
                        hideProgress()
                    } else if (d.isError) {
                        hideProgress()
                        showError(d.exception)
                    }
                })
            }
        })
    }

    /**
     * Wires all listeners; the next button starts disabled and is enabled only through
     * `updateState`.
     */
    override fun initViews() {

        // `validateForm` also runs on click, so the disabled style is a visual cue and the guard
        // is the check on the next line's handler.
        requireView().findViewById<TextView>(ViewIds.btnNext).setDisabledStyle()

        setClickAction(requireView().findViewById(ViewIds.imgHelp)) {
            showMessage(getString(R.string.page_corrAddress_help))
        }

        setClickAction(requireView().findViewById(ViewIds.btnNext)) {
            if (validateForm()) {
                sendData()
            }
        }

        requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // An exact match against a suggestion's whole address or street closes the dropdown
            // and starts no request; searchText still takes the text (fillFromSuggestion, which
            // writes the street, clears it afterwards), and updateState is left alone.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val search = s.toString()
                if (suggestions?.find { it.values!!.wholeAddress == search || it.values!!.street == search } != null) {
                    requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).dismissDropDown()
                    searchText = search
                } else {
                    // Suggestions are requested only from the third character on: "Pr" (2) makes
                    // no request, while "Pra" (3) does. Each request adds its own observer, and
                    // every successful result replaces the dropdown.
                    if (s!!.length > 2) {
                        getAppViewModel()?.getSuggestedAddress(s.toString())?.observe(viewLifecycleOwner, Observer { d ->
                            if (d.isSuccess) {
                                // The list and the adapter, whose shown items the item click
                                // handler reads, are replaced together.
                                suggestions = d.data?.suggestions!!
                                val adapter = ArrayAdapter<SuggestedAddressResponse.Suggestion>(requireContext(), R.layout.item_text, suggestions!!)
                                requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).setAdapter(adapter)
                                requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).showDropDown()
                            } else if (d.isError) {
                                showError(d.exception)
                            }
                        })
                    }
                    // Runs before `searchText` is updated, but `validateForm` does not read the
                    // street, so the order does not change the button state.
                    updateState()
                    searchText = s.toString()
                }
            }
        })

        requireView().findViewById<EditText>(ViewIds.etCity).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateState()
            }
        })

        requireView().findViewById<EditText>(ViewIds.etNumber).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateState()
            }
        })

        requireView().findViewById<EditText>(ViewIds.etPostalCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateState()
            }
        })

        // The item is read back from the adapter, which is rebuilt together with `suggestions`, so
        // the position matches the list that is currently shown.
        requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).dismissDropDown()
            (requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).adapter?.getItem(position) as? SuggestedAddressResponse.Suggestion)?.let { fillFromSuggestion(it) }
            // Hides the keyboard after a pick so the filled fields stay visible; this is skipped
            // when no main activity is attached.
            mainActivity?.apply {
                hideKeyboard(this)
            }
        }

        setClickAction(requireView().findViewById(ViewIds.txtOpInfo)) {
            showMessage(getString(R.string.op_info))
        }

        // Opens the camera or gallery picker with Czech button labels; each result without an
        // error is appended to `files` and the attachment list is redrawn.
        setClickAction(requireView().findViewById(ViewIds.btnAddFile)) {
            com.vansuita.pickimage.dialog.PickImageDialog.build(com.vansuita.pickimage.bundle.PickSetup()
                    .setTitle("Vybrat")
                    .setCameraButtonText("Vyfotit")
                    .setGalleryButtonText("Z galerie")
                    .setCancelText("Storno"))
                    .setOnPickResult(object : com.vansuita.pickimage.listeners.IPickResult {
                        override fun onPickResult(r: PickResult?) {
                            r?.apply {
                                if (r.error == null) {
                                    files.add(r)
                                    refreshFiles()
                                }
                            }
                        }
                    }).show(activity)
            // Set as soon as the picker opens, because it hands control to the camera or gallery
            // and the activity resumes afterwards.
            mainActivity?.skipResumeCheck = true
        }

        // The check image and its label toggle the same selected state; `updateState` then redraws
        // the tick and rechecks the form. Check 1 feeds CHANGE_CADDR, and check 2 is required by
        // `validateForm`.
        setClickAction(requireView().findViewById(ViewIds.imgCheck1)) {
            requireView().findViewById<ImageView>(ViewIds.imgCheck1).isSelected = !requireView().findViewById<ImageView>(ViewIds.imgCheck1).isSelected
            updateState()
        }

        setClickAction(requireView().findViewById(ViewIds.txtCheck1)) {
            requireView().findViewById<ImageView>(ViewIds.imgCheck1).isSelected = !requireView().findViewById<ImageView>(ViewIds.imgCheck1).isSelected
            updateState()
        }

        setClickAction(requireView().findViewById(ViewIds.imgCheck2)) {
            requireView().findViewById<ImageView>(ViewIds.imgCheck2).isSelected = !requireView().findViewById<ImageView>(ViewIds.imgCheck2).isSelected
            updateState()
        }

        setClickAction(requireView().findViewById(ViewIds.txtCheck2)) {
            requireView().findViewById<ImageView>(ViewIds.imgCheck2).isSelected = !requireView().findViewById<ImageView>(ViewIds.imgCheck2).isSelected
            updateState()
        }
    }


    /**
     * Writing the street triggers the street watcher, whose exact-match branch sets `searchText`;
     * the clear below then empties it again, so only `validateAddress` can supply the street that
     * is sent.
     */
    private fun fillFromSuggestion(suggestion: SuggestedAddressResponse.Suggestion) {
        requireView().findViewById<EditText>(ViewIds.etCity).setText(suggestion.values!!.municipalCity)
        requireView().findViewById<AutoCompleteTextView>(ViewIds.etStreet).setText(suggestion.values!!.street)
        // Splits the suggested number on "/": "č.p.123/4" gives "123" for the house number and "4"
        // for the orientation number; with no "/" the orientation field is set to null.
        val numbers = suggestion.values!!.number?.split("/")
        // Drops the "č.p." prefix but keeps the "ev.č." prefix in its spaced form, so "ev.č.12"
        // becomes "ev. č.12".
        requireView().findViewById<EditText>(ViewIds.etNumber).setText(numbers?.getOrNull(0)?.replace("ev.č.", "ev. č.")?.replace("č.p.", ""))
        requireView().findViewById<EditText>(ViewIds.etOriantNumber).setText(numbers?.getOrNull(1))
        requireView().findViewById<EditText>(ViewIds.etPostalCode).setText(suggestion.values!!.zip)

        // The city part is emptied here and refilled only if address validation returns a part
        // name.
        requireView().findViewById<EditText>(ViewIds.etPart).setText("")
        searchText = ""

        // Throws if the suggestion has no whole address, since the value is force-unwrapped.
        validateAddress(suggestion.values!!.wholeAddress!!)
    }

    /**
     * Rebuilds the whole attachment list from `files` each time, so adding and deleting need no
     * index bookkeeping.
     */
    private fun refreshFiles() {
        requireView().findViewById<LinearLayout>(ViewIds.layoutFiles).removeAllViews()

        files.forEach {
            val v = layoutInflater!!.inflate(R.layout.item_file, null)
            // The row keeps its own `PickResult` in the tag, so the delete handler removes exactly
            // that entry even after the list has been redrawn.
            v.tag = it
            setClickAction(v.findViewById<ImageView>(ViewIds.imgDelete)) {
                files.remove(v.tag as PickResult)
                refreshFiles()
            }
            v.findViewById<TextView>(ViewIds.txtFileName).text = it.uri.lastPathSegment
            requireView().findViewById<LinearLayout>(ViewIds.layoutFiles).addView(v)
        }
        // An attachment is required, so adding or removing one can change whether the next button
        // is enabled.
        updateState()
    }

    /**
     * Picked images in the order they were chosen; the list is read by `validateForm` and
     * `sendData` and redrawn by `refreshFiles`.
     */
    val files = arrayListOf<PickResult>()

    /**
     * Returns silently if no main activity is attached. Contract, partner and supply-point values
     * come from `getCommodityContract`, and the new address fields are read from the form at the
     * moment of sending.
     */
    private fun sendData() {
        val mainActivity = mainActivity ?: return

        val contractId = getAppViewModel()?.getCommodityContract()?.contractId
        val partnerId = getAppViewModel()?.getCommodityContract()?.PARTNER_ID

        // Falls back to a placeholder EAN when none is cached for the contract
        val ean = if (mainActivity.eans.containsKey(contractId)) mainActivity.eans[contractId]!! else "111111111111111111"
        val vstelle = getAppViewModel()?.getCommodityContract()?.VSTELLE

        // The street comes from `searchText`, not from the street field, so a street the user
        // typed by hand is sent as typed, while a picked suggestion sends the validated street, or
        // "" if validation returned no address.
        val newStreet = searchText ?: ""
        val newNumber1 = requireView().findViewById<EditText>(ViewIds.etNumber).text.toString()
        val newNumber2 = requireView().findViewById<EditText>(ViewIds.etOriantNumber).text.toString()
        val newCity1 = requireView().findViewById<EditText>(ViewIds.etCity).text.toString()
        val newCity2 = requireView().findViewById<EditText>(ViewIds.etPart).text.toString()
        val newZip = requireView().findViewById<EditText>(ViewIds.etPostalCode).text.toString()

        // All of these stay null if the contract data never loaded, and each is then sent as "".
        val oldStreet = contractCorrAddr?.CORSTREET
        val oldNumber1 = contractCorrAddr?.CORSTRNUMBER
        val oldCity1 = contractCorrAddr?.CORCITY
        val oldCity2 = contractCorrAddr?.CORCITYPART
        val oldZip = contractCorrAddr?.CORPOSTALCODE
        val oldAddr = contractCorrAddr?.CORADDRESSALL

        val request = CreateActivityRequest(
                "Změna trvalé adresy - Android",
                "Požadavek na změnu trvalé adresy (Uživatel uděluje souhlas s využitím kopie občanského průkazu za účelem úpravy smlouvy či zákaznických dat: ANO)",
                partnerId ?: "",
                ean,
                null,
                "CADDT",
                null)
        // The process code is set on the request body in addition to the value passed to the
        // constructor.
        request.d.Process = "CADDT"

        // Empties the parameter list so that only the parameters added below are sent.
        request.d.ZCreateActivityParametersSet.clear()
        //Stará adresa
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("STREET_OLD", oldStreet
                ?: ""))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("HOUSE_NUM1_OLD", oldNumber1
                ?: ""))
        // No old orientation number is read from the stored address, so this parameter is always
        // sent empty.
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("HOUSE_NUM2_OLD", ""))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("CITY1_OLD", oldCity1
                ?: ""))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("CITY2_OLD", oldCity2
                ?: ""))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("POST_CODE_OLD", oldZip
                ?: ""))

        //Nová adresa
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("STREET_NEW", newStreet))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("HOUSE_NUM1_NEW", newNumber1))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("HOUSE_NUM2_NEW", newNumber2))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("CITY1_NEW", newCity1))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("CITY2_NEW", newCity2))
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("POST_CODE_NEW", newZip))

        // "X" marks that the correspondence address should change as well; an empty value means it
        // should not.
        request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("CHANGE_CADDR", if (requireView().findViewById<ImageView>(ViewIds.imgCheck1).isSelected) "X" else ""))

        files.forEach {
            // Each image is re-encoded from its bitmap, so the bytes sent are PNG whatever format
            // the source file had.
            val file = CreateActivityRequest.ActivityFile(encodeBitmap(it.bitmap))
            file.Description = "Příloha OP"
            // Removes colons from the file name, so "image:42" becomes "image42"; a null last
            // segment gives "".
            file.Filename = it.uri.lastPathSegment?.replace(":", "").orEmpty()
            request.d.ZCreateActivityFilesSet.add(file)
        }


        // Progress stays visible until success or error; on success the old full address and the
        // supply point are passed to the confirmation screen, with the next button as the
        // navigation anchor.
        mainActivity.viewModel.submitActivity(request)?.observe(viewLifecycleOwner, Observer {
            if (it.isLoading) {
                showProgress()
            } else if (it.isSuccess) {
                hideProgress()
                navigate(ConfirmPermanentAddressChangedFragment(), bundleOf(
                        ParamKey.DATA.name to oldAddr,
                        ParamKey.ITEM.name to vstelle
                ), requireView().findViewById(ViewIds.btnNext))
            } else if (it.isError) {
                hideProgress()
                showError(it.exception)
            }
        })
    }

    /**
     * Compresses the bitmap to PNG and returns it as Base64; `Base64.DEFAULT` inserts line breaks
     * into long output.
     */
    fun encodeBitmap(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality value of 90 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }


    /**
     * Street, orientation number and city part are not required; the house number, city and postal
     * code must be non-empty, check 2 must be ticked and at least one file attached.
     */
    private fun validateForm(): Boolean {
        if (requireView().findViewById<EditText>(ViewIds.etNumber).text.isEmpty()) return false
        if (requireView().findViewById<EditText>(ViewIds.etCity).text.isEmpty()) return false
        if (requireView().findViewById<EditText>(ViewIds.etPostalCode).text.isEmpty()) return false
        if (!requireView().findViewById<ImageView>(ViewIds.imgCheck2).isSelected) return false
        if (files.isEmpty()) return false
        return true
    }

    /**
     * Called after every input change, so it also redraws the tick images, which carry no drawable
     * when a box is unselected.
     */
    fun updateState() {
        if (validateForm()) {
            // Uses `view!!` where the rest of the code uses `requireView()`; both fail if the view
            // is gone.
            view!!.findViewById<TextView>(ViewIds.btnNext).setEnabledStyle()
        } else {
            view!!.findViewById<TextView>(ViewIds.btnNext).setDisabledStyle()
        }
        if (requireView().findViewById<ImageView>(ViewIds.imgCheck1).isSelected) {
            requireView().findViewById<ImageView>(ViewIds.imgCheck1).setImageResource(R.drawable.ic_check)
        } else {
            requireView().findViewById<ImageView>(ViewIds.imgCheck1).setImageDrawable(null)
        }
        if (requireView().findViewById<ImageView>(ViewIds.imgCheck2).isSelected) {
            requireView().findViewById<ImageView>(ViewIds.imgCheck2).setImageResource(R.drawable.ic_check)
        } else {
            requireView().findViewById<ImageView>(ViewIds.imgCheck2).setImageDrawable(null)
        }
    }


    /**
     * Only the first returned address is used; its part name fills the city part and its street
     * becomes `searchText`. A success with no address leaves both unchanged, and an error is shown
     * to the user.
     */
    private fun validateAddress(address: String) {
        getAppViewModel()?.validateAddress(address)?.observe(viewLifecycleOwner, Observer { d ->
            if (d.isSuccess) {
                val validation = d.data?.result?.addresses?.firstOrNull()?.values
                if(validation != null) {
                    requireView().findViewById<EditText>(ViewIds.etPart).setText(validation.partName)
                    searchText = validation.street
                }
            } else if (d.isError) {
                showError(d.exception)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The info text contains a link, and `LinkMovementMethod` on the next line is what makes
        // it clickable.
        requireView().findViewById<TextView>(ViewIds.txtInfo).text = Html.fromHtml("Změnit lze pouze vaše osobní údaje. Pro změnu zákazníka pokračujte na <a href=\"https://www.portal.example\">přepis energií</a>.")
        requireView().findViewById<TextView>(ViewIds.txtInfo).movementMethod = LinkMovementMethod.getInstance()

        // Pan mode keeps the focused field and its suggestion dropdown visible instead of resizing
        // the layout while the keyboard is open.
        activity?.apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Restores resize mode for the host activity once the fragment is destroyed, not when its view
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }
}
