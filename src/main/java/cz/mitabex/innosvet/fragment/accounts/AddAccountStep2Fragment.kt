/*
 * Runs the second step of adding an account, in which the user enters the code that was sent to
 * the recipient shown on screen. onViewCreated reads a PinResponse and an iwel flag from the
 * arguments. A text watcher gives btnNext its enabled style once the code is long enough. A click
 * checks the code against the PinResponse session. The returned partners then drive a
 * user-collection request, a reload of the app's accounts and, once the selected identity is
 * standard, navigation to ConfirmAccountAddedFragment with the partner list.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import app.helpers.setDisabledStyle
import app.helpers.setEnabledStyle
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Partner
import cz.mitabex.innosvet.api.Response.PinResponse
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.view.StepsView
import cz.mitabex.innosvet.R.id as ViewIds
import app.datastore.SharedPrefsDataStore

class AddAccountStep2Fragment : BaseViewModelFragment<ContractViewModel>() {

    /**
     * Assigned in onViewCreated from the DATA argument. Its SESSION_ID feeds both the PIN check
     * and the collection request, so reading it before onViewCreated throws.
     */
    private lateinit var pinResponse: PinResponse
    /**
     * Read from the VALUE argument, defaulting to false. It picks the collection type passed to
     * requestUserCollection.
     */
    private var iwel = false

    /**
     * Checks length only, with at least three characters required. For example, "12" fails and
     * "123" passes, whatever the characters are.
     */
    private fun isCodeValid(): Boolean = requireView().findViewById<EditText>(ViewIds.txtCode).text.length > 2

    /**
     * An empty list stops here with a message. Only the first partner's id goes into the request,
     * but the whole list is passed on to addAccount.
     */
    private fun fetchReadings(partners: List<Partner>) {
        val type = if (iwel) "IWEL" else "IWELA"
        if(partners.count() == 0) {
            showMessage(getString(R.string.noop))
            return
        }
        // The `!!` throws if the first partner has no BUSINESS_PARTNER.
        val businessPartner = partners.first().BUSINESS_PARTNER!!
        // The success branch does not hide the progress indicator, so it stays visible until
        // addAccount finishes.
        viewModel.requestUserCollection(pinResponse.SESSION_ID!!, businessPartner, type).observe(viewLifecycleOwner, Observer {
            if (it.isLoading) {
                showProgress()
            }
            else if (it.isSuccess) {
                analytics.logEvent(SharedPrefsDataStore.Key.LAST_IDENITY, businessPartner)
                addAccount(partners)
            }
            else if (it.isError) {
                hideProgress()
                showError(it.exception)
            }
        })
    }

    /**
     * Resetting appViewModel makes its account data load again. The nested observers below then
     * wait for that load before navigating.
     */
    private fun addAccount(partners: List<Partner>) {
        mainActivity?.markHomeSelectionPending()
        appViewModel?.reset()
        // reload the accounts, then wait for the selected identity before confirming
        appViewModel?.accountLiveData?.observe(viewLifecycleOwner, Observer {
            if (it.isLoading) {
                showProgress()
            }
            if (it.isError) {
                hideProgress()
                showError(it.exception)
            }
            if (it.isSuccess) {
                // A fresh observer is added on each success emission. Navigation happens only when
                // the identity is standard; otherwise the progress indicator stays shown.
                appViewModel?.selectedIdentity?.observe(viewLifecycleOwner, Observer { accountGroup ->
                    if (accountGroup.isStandard()) {
                        hideProgress()
                        navigateTo(ConfirmAccountAddedFragment(), bundleOf(ParamKey.DATA.name to partners), false, requireView().findViewById<Button>(ViewIds.btnNext))
                    }
                })
            }
        })
    }

    /**
     * A code that is too short makes the click do nothing, with no message.
     */
    private fun verifyPin() {
        if (isCodeValid()) {
            val value = requireView().findViewById<EditText>(ViewIds.txtCode).text.toString()
            viewModel.verifyIwelPin(value, pinResponse.SESSION_ID!!).observe(viewLifecycleOwner, Observer {
                when {
                    it.isLoading -> {
                        showProgress()
                    }
                    it.isSuccess -> {
                        hideProgress()
                        // Any missing data, body or results makes these `!!` calls throw.
                        fetchReadings(it.data!!.body()!!.getResults()!!)
                    }
                    it.isError -> {
                        hideProgress()
                        showError(it.exception)
                    }
                }
            })
        }
    }

    override fun initViews() {
        // Restyles btnNext on every edit so that its look follows isCodeValid.
        requireView().findViewById<EditText>(ViewIds.txtCode).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charseq: CharSequence?, start: Int, end: Int, count: Int) {
                if (isCodeValid()) requireView().findViewById<Button>(ViewIds.btnNext).setEnabledStyle()
                else requireView().findViewById<Button>(ViewIds.btnNext).setDisabledStyle()
            }

            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })

        requireView().findViewById<Button>(ViewIds.btnNext).setClickAction {
            verifyPin()
        }
    }

    override fun initViewModelState() {}

    override val layoutResId: Int get() = R.layout.fragment_add_account_step2

    override val titleResId: Int get() = R.string.page_account_add_screenTitle

    override fun createViewModel() = ContractViewModel()

    /**
     * Hides any progress indicator still shown by a pending request once the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        requireView().findViewById<StepsView>(ViewIds.stepsView).setStep(2)

        // Throws if the fragment has no arguments or if DATA does not hold a PinResponse.
        arguments!!.apply {
            pinResponse = getSerializable(ParamKey.DATA.name) as PinResponse
            iwel = arguments!!.getBoolean(ParamKey.VALUE.name, false)
            requireView().findViewById<TextView>(ViewIds.txtRecipient).text = pinResponse.RECIPIENT
        }

        // The button starts with the disabled style until the watcher sees a valid code.
        requireView().findViewById<Button>(ViewIds.btnNext).setDisabledStyle()
    }

}
