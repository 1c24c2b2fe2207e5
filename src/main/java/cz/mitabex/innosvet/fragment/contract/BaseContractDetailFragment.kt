/*
 * Shows a supply-point contract's detail screen: a colored status header, customer and
 * correspondence data, buttons for changing addresses, and a dialog for renaming the supply point.
 * updateContent styles the status, then either hides the detail section or observes the contract
 * set from the navigation host and fills the views from it. A counter of outstanding requests
 * starts at 2 and is reset by initViewModelState. onRequestCompleted decrements it, and when it
 * reaches zero it reveals the content, hides progress and calls the onAllDataLoaded hook.
 * Subclasses choose the selected contract and whether address changes are offered.
 */
package cz.mitabex.innosvet.fragment.contract

import android.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import app.helpers.Validators
import app.helpers.hideKeyboard
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.api.Response.AddDeviceResponse
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ContractsSet
import cz.mitabex.innosvet.api.Response.ContractsSetResponse
import cz.mitabex.innosvet.fragment.accounts.ChangeIdentityContactDetailsFragment
import cz.mitabex.innosvet.fragment.address.ChangeAddressFragment
import cz.mitabex.innosvet.fragment.address.ChangePermanentAddressFragment
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.view.StatusView
import cz.mitabex.innosvet.R.id as ViewIds
import repository.Resource

abstract class BaseContractDetailFragment : BaseContractViewModelFragment<ContractViewModel>() {

    /**
     * Requests still outstanding. Only onRequestCompleted reaching exactly zero shows
     * contentContainer, and each path of updateContent here completes one request.
     */
    private var pendingRequests: Int = 2

    /**
     * Read at the end of fillContractDetails; it sets the visibility of all three change-address
     * buttons together.
     */
    abstract fun canChangeAddress(): Boolean

    /**
     * Most values come from contractSet, but the supply-point name comes from the fragment's own
     * contract.
     */
    open fun fillContractDetails(contractSet: ContractsSet) {
        val view = requireView()

        view.findViewById<TextView>(ViewIds.customerNumber).text = contractSet.ZContractCustomer?.CUSTNUMB
        view.findViewById<TextView>(ViewIds.premise).text = contractSet.ZContractDevice?.PREMISE

        // A null or empty name shows the placeholder string instead of a blank field.
        if (TextUtils.isEmpty(contract.VSTELLE_NAME)) {
            view.findViewById<TextView>(ViewIds.omName).text = getString(R.string.page_contract_detail_om_name_empty)
        } else {
            view.findViewById<TextView>(ViewIds.omName).text = contract.VSTELLE_NAME
        }

        // StringBuilder appends a null part as the text "null", so CUSTNAME "Jan" with a null
        // CUSTNAME2 gives "Jan null".
        view.findViewById<TextView>(ViewIds.customerName).text =
            StringBuilder().append(contractSet.ZContractCustomer?.CUSTNAME).append(" ").append(contractSet.ZContractCustomer?.CUSTNAME2).toString()
        view.findViewById<TextView>(ViewIds.customerAddress).text = contractSet.ZContractCustomer?.CUSTADDRESS

        // A non-empty CORPARTNER_ODPK means a separate correspondence receiver. The receiver label
        // and name are shown, the own-name row and mail address container are hidden, and the
        // name's bottom margin is dropped. The cast requires nameValue to sit in a LinearLayout.
        if (!TextUtils.isEmpty(contractSet.ZContractCorrAddr?.CORPARTNER_ODPK)) {
            view.findViewById<TextView>(ViewIds.otherReceiver).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.name).visibility = View.GONE
            view.findViewById<RelativeLayout>(ViewIds.mailAddressContainer).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.nameValue).visibility = View.VISIBLE

            val params = view.findViewById<TextView>(ViewIds.nameValue).layoutParams as LinearLayout.LayoutParams
            params.bottomMargin = 0
            view.findViewById<TextView>(ViewIds.nameValue).text = contractSet.ZContractCorrAddr?.CORNAME
        }

        // A null value leaves the TextView with empty text, so a missing phone also hides both the
        // value and its label.
        view.findViewById<TextView>(ViewIds.phone).apply {
            text = contractSet.ZContractCustomer?.CUSTTEL1
            if (text?.length == 0) {
                visibility = View.GONE
                view.findViewById<TextView>(ViewIds.phoneLabel).visibility = View.GONE
            }
        }
        view.findViewById<TextView>(ViewIds.email).apply {
            text = contractSet.ZContractCustomer?.CUSTEMAIL
            if (text?.length == 0) {
                visibility = View.GONE
                view.findViewById<TextView>(ViewIds.emailLabel).visibility = View.GONE
            }
        }

        // Phone and email are written again here, but their visibility was already decided above
        // from the same values.
        view.findViewById<TextView>(ViewIds.correspondenceAddress).text = contractSet.ZContractCorrAddr?.CORADDRESSALL
        view.findViewById<TextView>(ViewIds.phone).text = contractSet.ZContractCustomer?.CUSTTEL1

        // Both branches produce the nullable CUSTEMAIL itself.
        view.findViewById<TextView>(ViewIds.email).text = if (contractSet.ZContractCustomer?.CUSTEMAIL == null) {
            null
        } else {
            contractSet.ZContractCustomer!!.CUSTEMAIL
        }

        // The birthDateValue field does double duty. With an empty CUSTIC it shows the birth date;
        // otherwise the label switches to R.string.ic and the field shows CUSTIC.
        if (TextUtils.isEmpty(contractSet.ZContractCustomer?.CUSTIC)) {
            view.findViewById<TextView>(ViewIds.birthDateValue).text = contractSet.ZContractCustomer?.CUSTBIRTHDATE
        } else {
            view.findViewById<TextView>(ViewIds.icLabel).setText(R.string.ic)
            view.findViewById<TextView>(ViewIds.birthDateValue).text = contractSet.ZContractCustomer?.CUSTIC
        }

        // Each change screen opens with a shared-element transition from the tapped view.
        setClickAction(view.findViewById<TextView>(ViewIds.changeAddress)) {
            openFragmentSharedElement(ChangeIdentityContactDetailsFragment(), it)
        }

        setClickAction(view.findViewById<TextView>(ViewIds.changeMailAddress)) {
            openFragmentSharedElement(ChangeAddressFragment(), it)
        }

        setClickAction(view.findViewById<TextView>(ViewIds.changePermanentAddress)) {
            openFragmentSharedElement(ChangePermanentAddressFragment(), it)
        }

        setClickAction(view.findViewById<TextView>(ViewIds.changeOmName)) {
            showRenameDialog()
        }

        view.findViewById<TextView>(ViewIds.changeMailAddress).visibility = if (canChangeAddress()) View.VISIBLE else View.GONE
        view.findViewById<TextView>(ViewIds.changePermanentAddress).visibility = if (canChangeAddress()) View.VISIBLE else View.GONE
        view.findViewById<TextView>(ViewIds.changeAddress).visibility = if (canChangeAddress()) View.VISIBLE else View.GONE
    }

    /**
     * Builds the rename dialog each time it is called. OK validates the name and calls the view
     * model; Cancel only closes the dialog.
     */
    protected fun showRenameDialog() {
        val dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogLayout)

        val dialog = builder.create()

        val inputTitle = dialogLayout.findViewById<View>(R.id.etTitle) as EditText
        // Prefills the current name so the user edits it rather than retyping it.
        inputTitle.setText(contract.VSTELLE_NAME)

        dialogLayout.findViewById<View>(R.id.btnOk).setOnClickListener {
            mainActivity?.let { hideKeyboard(it) }
            val newTitle = inputTitle.text.toString().trim()

            // An empty name passes through to the request. A non-empty one must be at most 20
            // characters and pass isSafeText; a 21-character name shows the error and keeps the
            // dialog open.
            if (newTitle.isNotEmpty() && (newTitle.length > 20 || !Validators.isSafeText(newTitle))) {
                val error: String = getString(R.string.validation_error_om_name)
                showMessage(error)
                return@setOnClickListener
            }

            // The dialog is cancelled on the first emission, including the loading state, so
            // progress is shown without it.
            viewModel.renameSupplyPoint(contract, newTitle).observe(viewLifecycleOwner, Observer { d: Resource<AddDeviceResponse?> ->
                dialog.cancel()
                if (d.isLoading) {
                    showProgress()
                } else if (d.isSuccess) {
                    hideProgress()
                    // Resets the navigation host first, then updates this contract and every
                    // cached contract with the same VSTELLE so other lists show the new name.
                    navigationHost?.reset()
                    trackEvent("Button.RenameOM")
                    contract.VSTELLE_NAME = newTitle
                    navigationHost?.contracts?.filter { it.VSTELLE == contract.VSTELLE }?.forEach { it.VSTELLE_NAME = newTitle }
                    openFragment(OmRenamedFragment())
                } else if (d.isError) {
                    hideProgress()
                    reportError(d.exception)
                }
            })
        }

        dialogLayout.findViewById<View>(R.id.btnCancel).setOnClickListener {
            mainActivity?.let { hideKeyboard(it) }
            dialog.cancel()
        }

        dialog.show()
    }

    /**
     * Returning null makes updateContent hide the detail section.
     */
    open fun selectedContract(): Contract? = null

    /**
     * Lets subclasses read or change how many completions are needed before the content appears.
     */
    fun getPendingRequests(): Int = pendingRequests

    fun setPendingRequests(pendingRequests: Int) {
        this.pendingRequests = pendingRequests
    }

    /**
     * Counts as one completed request before hiding the contractDetail layout.
     */
    open fun hideContractDetail() {
        onRequestCompleted()

        val view = requireView()

        view.findViewById<LinearLayout>(ViewIds.contractDetail).visibility = View.GONE
    }

    open fun onAllDataLoaded() {
        // Executed when both requests finish
    }

    /**
     * Calls beyond zero push the counter negative, and nothing triggers again until
     * initViewModelState resets it.
     */
    fun onRequestCompleted() {
        pendingRequests--
        if (pendingRequests == 0) {
            val view = requireView()
            view.findViewById<LinearLayout>(ViewIds.contentContainer).visibility = View.VISIBLE
            hideProgress()
            onAllDataLoaded()
        }
    }

    override fun initViewModelState() {
        pendingRequests = 2
    }

    override fun updateContent() {
        val view = requireView()

        view.findViewById<StatusView>(ViewIds.status).apply {
            // STATUS_TEXT must be non-null here, or this throws.
            setHeader(contract.STATUS_TEXT!!)
            // Maps status codes to styles: "A" green, "D"/"Q"/"R" orange, "V" blue, and any other
            // code accent.
            when (contract.STATUS) {
                "A" -> setGreenStyle()
                "D", "Q", "R" -> setOrangeStyle()
                "V" -> setBlueStyle()
                else -> setAccentStyle()
            }
        }

        val selectedContract: Contract? = selectedContract()
        if (selectedContract == null) {
            hideContractDetail()
        } else {
            // With no navigation host, data is null and the elvis below hides the detail section.
            // observe returns Unit, so the elvis fires only in that case.
            val data: LiveData<Resource<ContractsSetResponse?>>? = navigationHost?.getContractSet(selectedContract)

            data?.observe(viewLifecycleOwner, Observer { d: Resource<ContractsSetResponse?> ->
                if (d.isLoading) {
                    showProgress()
                }

                if (d.isSuccess) {
                    // A success must carry a response whose getData() is non-null, or these
                    // assertions throw.
                    val contractsSetResponse: ContractsSetResponse = d.data!!
                    val contractsSet: ContractsSet = contractsSetResponse.getData()!!

                    fillContractDetails(contractsSet)
                    onRequestCompleted()
                } else if (d.isError) {
                    onRequestCompleted()
                    reportError(d.exception)
                }
            }) ?: hideContractDetail()
        }
    }

    /**
     * Each fragment creates its own ContractViewModel instance.
     */
    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }
}
