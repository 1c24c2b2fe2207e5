/*
 * Form for adding an account by one identifier type picked from a popup menu, followed by a PIN
 * request and a move to step 2. initViews wires the type popup, which updates the label, subtitle,
 * input type, filters and selectedTypeId, and the submit button. submitAccount checks the input
 * length, passes the text into exactly one of five sendPin parameters according to selectedTypeId,
 * and observes the result. On success, the response data and valueMode go to
 * AddAccountStep2Fragment. The window's soft-input mode is set to pan when the view is created and
 * set back to resize in onDestroy.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import app.helpers.isDevelopBuild
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

class AddAccountFragment : BaseViewModelFragment<ContractViewModel>() {
    override val layoutResId: Int
        get() = R.layout.fragment_add_account
    override val titleResId: Int
        get() = R.string.page_account_add_screenTitle

    /**
     * Defaults to the account item, so submitting without opening the popup sends the text as a
     * customer number.
     */
    private var selectedTypeId: Int? = R.id.account
    /**
     * Read from the arguments in onViewCreated and only passed on to step 2.
     */
    private var valueMode = false

    override fun createViewModel() = ContractViewModel()

    override fun initViews() {
        setClickAction(requireView().findViewById<TextView>(R.id.typeSelector)) {

            val popup = PopupMenu(context!!, requireView().findViewById(R.id.typeIcon))
            popup.menuInflater.inflate(
                R.menu.types,
                popup.menu
            )
            popup.setOnMenuItemClickListener { item ->
                requireView().findViewById<TextView>(R.id.typeSelector).text = item?.title
                // Input type and filters are reset on every pick so the previous type's limits do
                // not carry over; switching from ean to ico drops AllCaps and restores numeric
                // input.
                requireView().findViewById<EditText>(R.id.txtInput).inputType =
                    InputType.TYPE_CLASS_NUMBER
                    requireView().findViewById<EditText>(R.id.txtInput).filters = emptyArray()
                when (item?.itemId) {

                    R.id.account -> {
                        requireView().findViewById<TextView>(R.id.subtitle).setText(R.string.page_account_add_picker_customerNumberSubtitle)
                        // `+=` appends to the array that was just emptied, so the 10-character
                        // limit is the only filter for customer numbers.
                        requireView().findViewById<EditText>(R.id.txtInput).filters += InputFilter.LengthFilter(10)
                    }
                    R.id.ico -> requireView().findViewById<TextView>(R.id.subtitle).setText(R.string.page_account_add_picker_businessNumberSubtitle)
                    R.id.vs -> requireView().findViewById<TextView>(R.id.subtitle).setText(R.string.page_account_add_picker_variableNumberSubtitle)
                    R.id.contract -> requireView().findViewById<TextView>(R.id.subtitle).setText(R.string.page_account_add_picker_contractNumberSubtitle)
                    R.id.ean -> {
                        requireView().findViewById<TextView>(R.id.subtitle).setText(R.string.page_account_add_picker_eicEanSubtitle)
                        // EAN replaces the filters with AllCaps only, with no length limit, and
                        // switches to text input because these codes can contain letters.
                        requireView().findViewById<EditText>(R.id.txtInput).filters = arrayOf(InputFilter.AllCaps())
                        requireView().findViewById<EditText>(R.id.txtInput).inputType =
                            InputType.TYPE_CLASS_TEXT
                    }
                }
                selectedTypeId = item?.itemId
                true
            }

            popup.show()
        }

        setClickAction(requireView().findViewById<Button>(R.id.submitButton)) {
            submitAccount()
        }
    }

    private fun isInputValid(): Boolean {
        val input = requireView().findViewById<EditText>(R.id.txtInput)
        // The input must have more than five characters whatever the type: "12345" fails and
        // "123456" passes. When this is false, submitAccount returns without sending a request.
        return input.text.length > 5
    }

    private fun submitAccount() {
        if (isInputValid()) {
            val selected = selectedTypeId
            val txt = requireView().findViewById<EditText>(R.id.txtInput).text.toString()


            // Only the variable matching selectedTypeId receives the text. If ico is selected with
            // "12345678", icoNumber gets it and the other four stay null.
            val customerNumber = if (selected == R.id.account) txt else null
            val vsNumber = if (selected == R.id.vs) txt else null
            val icoNumber = if (selected == R.id.ico) txt else null
            val eanNumber = if (selected == R.id.ean) txt else null
            val contractNumber = if (selected == R.id.contract) txt else null


            // Each submit creates a new sendPin LiveData, observed for the lifetime of the view.
            viewModel.sendPin(
                customerNumber,
                vsNumber,
                icoNumber,
                eanNumber,
                contractNumber
            ).observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                if (it.isLoading) {
                    showProgress()
                } else if (it.isSuccess) {
                    hideProgress()
                    // Expects a successful result to carry a response with a body and data.
                    val data = it.data!!.body()!!.getData()!!
                    // Step 2 opens without the toolbar, and the submit button is its
                    // shared-element view.
                    openFragmentTransition(
                        AddAccountStep2Fragment(),
                        bundleOf(
                            ParamKey.DATA.name to data,
                            ParamKey.VALUE.name to valueMode
                        ), toolbar = false, view = requireView().findViewById(R.id.submitButton)
                    )
                } else if (it.isError) {
                    hideProgress()
                    // On error, progress is hidden and the exception is reported. The form stays
                    // as it is, so the user can retry.
                    reportError(it.exception)
                }
            })
        }

    }

    override fun initViewModelState() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The soft-input mode applies to the whole activity window, which is why onDestroy
        // restores SOFT_INPUT_ADJUST_RESIZE.
        activity?.window?.setSoftInputMode(
            SOFT_INPUT_ADJUST_PAN
        )

        arguments?.let {
            // Without this argument, valueMode stays false.
            valueMode = it.getBoolean(ParamKey.VALUE.name, false)
        }

        // Develop builds prefill the input with a sample value long enough to pass isInputValid.
        if (isDevelopBuild()) {
            requireView().findViewById<EditText>(R.id.txtInput).setText("1234567890")
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides any indicator that a pending request left showing after the fragment is gone.
        hideProgress()
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
