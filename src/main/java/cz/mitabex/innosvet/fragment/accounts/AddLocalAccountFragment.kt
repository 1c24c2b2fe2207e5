/*
 * Collects a supply point entered by hand: a name, an address, an optional postcode and a type
 * chosen with one of two toggles. On btnNext the input is validated, and a SupplyPoint tied to the
 * signed-in email is built and saved. The app view model is then reset, the "REGOTHER" event is
 * logged and the fragment moves to ConfirmLocalAccountAddedFragment. The keyboard is hidden when a
 * type is tapped, when the form scrolls and when the postcode reaches five characters. The window
 * uses ADJUST_PAN while the form is shown and is set back to ADJUST_RESIZE in onDestroy.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.helpers.hideKeyboard
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.data.SupplyPoint
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.R.id as ViewIds

class AddLocalAccountFragment : BaseViewModelFragment<ContractViewModel>() {

    override fun initViews() {

        requireView().findViewById<Button>(ViewIds.btnNext).setClickAction {btn ->
            if (requireView().findViewById<EditText>(ViewIds.etOMName).text.isEmpty() || (!requireView().findViewById<TextView>(ViewIds.btnEl).isSelected && !requireView().findViewById<TextView>(ViewIds.btnGas).isSelected)) {
                showMessage(getString(R.string.bad_name))
                return@setClickAction
            }

            // The postcode may be left empty. A non-empty value shorter than five characters
            // fails; for example, "1100" is rejected.
            if (requireView().findViewById<EditText>(ViewIds.etPsc).text.isNotEmpty() && requireView().findViewById<EditText>(ViewIds.etPsc).text.length < 5) {
                showMessage(getString(R.string.bad_psc))
                return@setClickAction
            }

            SupplyPoint().apply {
                contractId = authManager.email
                city = requireView().findViewById<EditText>(ViewIds.etCity).text.toString()
                name = requireView().findViewById<EditText>(ViewIds.etOMName).text.toString()
                number = requireView().findViewById<EditText>(ViewIds.etNumber).text.toString()
                street = requireView().findViewById<EditText>(ViewIds.etStreet).text.toString()
                psc = requireView().findViewById<EditText>(ViewIds.etPsc).text.toString()
                // btnEl selected gives 0. Otherwise the check above means btnGas is selected,
                // which gives 1.
                type = if (!requireView().findViewById<TextView>(ViewIds.btnEl).isSelected) 1 else 0
                // isHasNT is set only for btnEl; for btnGas it keeps its default.
                if (requireView().findViewById<TextView>(ViewIds.btnEl).isSelected) {
                    isHasNT = true
                }
                // nastavit ze bude mit nT tarif
            }.save()

            // The reset makes the account data reload and pick up the newly saved point.
            appViewModel?.reset()
            analytics.logEvent("REGOTHER")
            navigateTo(ConfirmLocalAccountAddedFragment(), false, btn)
        }
        // The two toggles act as a pair: tapping one selects it and clears the other.
        requireView().findViewById<TextView>(ViewIds.btnEl).setClickAction {
            requireView().findViewById<TextView>(ViewIds.btnEl).isSelected = true
            requireView().findViewById<TextView>(ViewIds.btnGas).isSelected = false
            mainActivity?.let { hideKeyboard(it) }
        }

        requireView().findViewById<TextView>(ViewIds.btnGas).setClickAction {
            requireView().findViewById<TextView>(ViewIds.btnGas).isSelected = true
            requireView().findViewById<TextView>(ViewIds.btnEl).isSelected = false
            mainActivity?.let { hideKeyboard(it) }
        }

        // Any scroll movement hides the keyboard.
        requireView().findViewById<NestedScrollView>(ViewIds.scrollView).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(view: NestedScrollView, scrolledX: Int, scrolledY: Int, oldX: Int, oldY: Int) {
                mainActivity?.let { hideKeyboard(it) }
            }
        })

        requireView().findViewById<EditText>(ViewIds.etPsc).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(charseq: CharSequence?, start: Int, end: Int, count: Int) {
            }
            override fun afterTextChanged(string: Editable?) {
                // Hides the keyboard exactly when the postcode reaches five characters; longer
                // text does not trigger it again.
                if (string!!.length == 5) mainActivity?.let { hideKeyboard(it) }
            }
            override fun beforeTextChanged(charseq: CharSequence?, start: Int, end: Int, count: Int) {
            }
        })
    }

    override fun initViewModelState() {}

    override val layoutResId: Int get() = R.layout.fragment_add_om

    override val titleResId: Int get() = R.string.page_accounts_add_om

    override fun createViewModel() = ContractViewModel()

    override fun onDestroy() {
        super.onDestroy()
        hideProgress()
        // Always sets ADJUST_RESIZE, whatever mode was in use before onViewCreated changed it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Panning keeps the focused field visible without resizing the layout. It stays in force
        // until onDestroy.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

}
