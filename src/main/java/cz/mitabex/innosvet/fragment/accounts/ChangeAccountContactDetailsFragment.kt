/*
 * Lets the user enter a new first and last name and submits a name-change activity request for the
 * current contract. When the view is created, the keyboard is set to pan mode and the Next button
 * state is set once. Text watchers then re-check both fields after every edit. An observer on the
 * Cognito attributes caches the current given and family names and shows them in txtName. Pressing
 * Next builds a CreateActivityRequest with old and new name parameters and follows the submission
 * LiveData. The cached names must arrive before Next is pressed, because they are read with a
 * non-null assertion.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

class ChangeAccountContactDetailsFragment : BaseViewModelFragment<ContractViewModel>() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_change_account_contacts
    }

    override fun getTitleResId(): Int {
        return R.string.page_changeContactDetails_title
    }

    /**
     * Next is enabled only when both fields hold at least two characters. For example, "Jo" and
     * "Li" enable it, while "J" and "Li" disable it. The background switches between accent and
     * grey so the colour matches the enabled state.
     */
    private fun updateNextButton() {
        if (requireView().findViewById<EditText>(R.id.etName).text.length > 1 && requireView().findViewById<EditText>(R.id.etSureName).text.length > 1) {
            requireView().findViewById<Button>(R.id.btnNext).isEnabled = true
            requireView().findViewById<Button>(R.id.btnNext).setBackgroundColor(resources.getColor(R.color.colorAccent))
        } else {
            requireView().findViewById<Button>(R.id.btnNext).isEnabled = false
            requireView().findViewById<Button>(R.id.btnNext).setBackgroundColor(resources.getColor(R.color.colorGrey))
        }
    }

    override fun initViews() {

        // Only afterTextChanged acts, because the check needs the finished text; the other two
        // callbacks are left empty.
        requireView().findViewById<EditText>(R.id.etName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateNextButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        requireView().findViewById<EditText>(R.id.etSureName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateNextButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        // Inside apply, unqualified names are looked up on mainActivity first. If mainActivity is
        // null, the click does nothing.
        setClickAction((requireView().findViewById<Button>(R.id.btnNext))){
            mainActivity?.apply {

                // Both IDs are null when navigationHost or its contract is missing, and a null
                // partnerId is sent as an empty string.
                val contractId = navigationHost?.commodityContract?.contractId
                val partnerId = navigationHost?.commodityContract?.PARTNER_ID
                // Fallback code when no EAN is stored for the contract
                val eanCode: String = if(eans.containsKey(contractId)){
                    eans[contractId]!!
                }else{"111111111111111111"}


                // The old name is read from txtName, which the attribute observer fills as the
                // given name, a space, then the family name.
                val oldName = requireView().findViewById<TextView>(R.id.txtName).text.toString()
                val newFirstName = requireView().findViewById<EditText>(R.id.etName).text.toString()
                val newLastName = requireView().findViewById<EditText>(R.id.etSureName).text.toString()
                val activityMsg = "Požadavek na změnu příjmení z $oldName na $newFirstName $newLastName"

                val request = CreateActivityRequest("Změna jména a příjmení - acme účet", activityMsg, partnerId ?: "", eanCode, null, "INAME", null)

                // Process is set and the parameter set is cleared before the four entries are
                // added. This way the request carries exactly the old and new first and last
                // names, whatever the constructor placed there.
                request.d.Process = "INAME"
                request.d.ZCreateActivityParametersSet.clear()
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("FNAME_old", firstName!!))
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("LNAME_old", lastName!!))
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("FNAME_new", newFirstName))
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("LNAME_new", newLastName))

                // Observing with viewLifecycleOwner stops updates once the view is destroyed. On
                // success, the confirmation screen receives CONTRACT false, the old displayed name
                // and the new full name.
                navigationHost?.submitActivity(request)?.observe(viewLifecycleOwner, Observer { d ->
                    if(d.isLoading) {
                        showProgress()
                    }else if(d.isSuccess) {
                        hideProgress()
                        openFragmentTransition(ConfirmContactsChangedFragment(),bundleOf(
                                ParamKey.CONTRACT.name to false,
                                ParamKey.VALUE.name to oldName,
                                ParamKey.CHANGE.name to "$newFirstName $newLastName"
                        ), false,requireView().findViewById<Button>(R.id.btnNext))
                    }else if(d.isError){
                        hideProgress()
                        reportError(d.exception);
                    }
                })
            }
        }

    }


    /**
     * These fields stay null until initViewModelState receives a non-null attribute map.
     */
    private var firstName: String? = null
    private var lastName: String? = null

    override fun initViewModelState() {
        // A null attribute map is ignored, so the fields and txtName keep their previous values.
        navigationHost?.cognitoAttributes?.observe(viewLifecycleOwner, Observer {cognitoAttributes ->
            if(cognitoAttributes != null) {
                firstName = cognitoAttributes["given_name"]
                lastName = cognitoAttributes["family_name"]
                requireView().findViewById<TextView>(R.id.txtName).text = cognitoAttributes["given_name"] + " " + cognitoAttributes["family_name"]
            }
        })
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    /**
     * Hides any progress left by a pending request and restores resize mode, undoing the pan mode
     * set in onViewCreated.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideProgress()
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Pan mode shifts the window instead of resizing the layout when the keyboard opens.
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
        // Sets the button from whatever the fields hold at creation, before any watcher has fired.
        updateNextButton()
    }
}
