/*
 * Drives a screen where the user accepts terms and confirms with a PIN code sent by the server.
 * When the view is created it loads the PIN settings to put the recipient into the intro text,
 * styles the continue button as disabled and wraps the send-code button in a countdown. Send loads
 * the selected identity's contracts and requests a PIN for the first contract's partner, keeping
 * the returned session id. Continue verifies the typed code with that session id, flags the
 * identity and opens the dashboard. The continue button's style follows the terms check and the
 * code length together, and the terms PDF is fetched only with storage permission.
 */
package cz.mitabex.innosvet.fragment.conditions

import app.widgets.CountDownButton
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import app.helpers.setDisabledStyle
import app.helpers.setEnabledStyle
import cz.mitabex.innosvet.R.id as ViewIds
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import java.util.UUID

class AcceptConditionsPinFragment : BaseViewModelFragment<ContractViewModel>() {

    /**
     * Set from a successful sendPin response and read by submitPin; it stays null until a code has
     * been sent, or if the response carries no session.
     */
    private var sessionId: String? = null
    /**
     * Filled by initViewModelState from the first PIN-set result, or from outside through
     * setRecipient, and shown in the intro text.
     */
    private var recipient: String? = null
    /**
     * Created in onViewCreated; onDestroy cancels it, so a lateinit access before onViewCreated
     * would throw.
     */
    private lateinit var countDownButton: CountDownButton

    /**
     * Runs after the permission request made in loadTermsDocument succeeds, so the download is
     * retried.
     */
    override fun onPermissionsGranted() {
        loadTermsDocument()
    }

    override fun initViews() {
        requireView().findViewById<Button>(ViewIds.btnSendCode).setClickAction { loadContracts() }

        requireView().findViewById<TextView>(ViewIds.txtTermsLink)
            .setClickAction { loadTermsDocument() }
        requireView().findViewById<TextView>(ViewIds.txtCheck)
            .setClickAction { toggleTermsCheck() }
        requireView().findViewById<ImageView>(ViewIds.imgCheck)
            .setClickAction { toggleTermsCheck() }

        requireView().findViewById<Button>(ViewIds.btnContinue).setClickAction { submitPin() }

        // Re-checks the continue button on every edit, so it turns enabled as soon as the third
        // character is typed while the terms are checked.
        requireView().findViewById<EditText>(ViewIds.etCode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<TextView>(ViewIds.txtPinInfo).setClickAction {
            showMessage(getString(R.string.page_terms_pin_info))
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_accept_conditions_pin
    }

    override fun getTitleResId(): Int {
        return R.string.page_terms_pin_title
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    fun getRecipient(): String? {
        return recipient
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownButton.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.hideBottomNavigation()

        initViewModelState()
        // Starts disabled; only updateContinueButton switches it to the enabled style.
        requireView().findViewById<Button>(ViewIds.btnContinue).setDisabledStyle()

        // Built here rather than in initViews because it wraps the send-code button of the view
        // just created.
        countDownButton = CountDownButton(requireView().findViewById(ViewIds.btnSendCode))
        countDownButton.setup("AcceptConditionsPin", dataStore)
    }

    fun setRecipient(recipient: String?) {
        this.recipient = recipient
    }

    private fun loadTermsDocument() {
        // Without permission nothing is fetched; the request result comes back through
        // onPermissionsGranted.
        if (fileManager.hasStoragePermission()) {
            showProgress()
            getAppViewModel()?.getBillingInfo("https://www.energy-provider.example/media/files/app-op/terms_OP.pdf")
                ?.observe(viewLifecycleOwner, Observer { d ->
                    if (d.isSuccess) {
                        hideProgress()
                        fileManager.downloadAndOpenPdf(d.data!!)
                    } else if (d.isError) {
                        hideProgress()
                        reportError(d.exception)
                    }
                })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }

    private fun isCodeEntered(): Boolean {
        val codeField = requireView().findViewById<EditText>(ViewIds.etCode)
        // At least three characters count as entered: "12" is rejected, "123" accepted.
        return codeField.text.length > 2
    }

    private fun toggleTermsCheck() {
        val txtCheck = requireView().findViewById<TextView>(ViewIds.txtCheck)
        // The text view's selected flag is the only record of the check state; the image just
        // mirrors it.
        txtCheck.isSelected = !txtCheck.isSelected
        if (txtCheck.isSelected) {
            requireView().findViewById<ImageView>(ViewIds.imgCheck).setImageResource(R.drawable.ic_check)
        } else {
            requireView().findViewById<ImageView>(ViewIds.imgCheck).setImageDrawable(null)
        }
        updateContinueButton()
    }

    private fun updateContinueButton() {
        val txtCheck = requireView().findViewById<TextView>(ViewIds.txtCheck)
        if (txtCheck.isSelected && isCodeEntered()) {
            requireView().findViewById<Button>(ViewIds.btnContinue).setEnabledStyle()
        } else {
            requireView().findViewById<Button>(ViewIds.btnContinue).setDisabledStyle()
        }
    }

    fun loadContracts() {
        // Requires a selected identity; a null value makes the non-null assertion throw.
        getAppViewModel()?.getContracts(getAppViewModel()?.selectedIdentity?.value!!)
            ?.observe(viewLifecycleOwner, Observer { d ->
                if (d.isLoading) {
                    showProgress()
                } else if (d.isSuccess) {
                    // Only the first contract is used. Progress is left showing here because
                    // sendPinCode's own loading and success states take it over.
                    sendPinCode(d.data!!.get(0))
                } else if (d.isError) {
                    hideProgress()
                    reportError(d.exception)
                }
            })
    }

    private fun sendPinCode(contract: Contract) {
        viewModel.sendPin(contract.PARTNER_ID, null, null, null, null, "VERIFY_BP")
            .observe(viewLifecycleOwner, Observer { d ->
                if (d.isLoading) {
                    showProgress()
                } else if (d.isSuccess) {
                    hideProgress()
                    // The countdown restarts with this duration after every successful send, so
                    // each new code resets the wait.
                    countDownButton.duration = 300
                    countDownButton.start()
                    sessionId = d.data?.body()?.getData()?.SESSION_ID
                } else if (d.isError) {
                    hideProgress()
                    reportError(d.exception)
                }
            })
    }

    private fun submitPin() {
        val txtCheck = requireView().findViewById<TextView>(ViewIds.txtCheck)
        // The same two conditions as updateContinueButton are checked again, the terms first, each
        // with its own message.
        if (!txtCheck.isSelected) {
            showMessage(getString(R.string.page_signup_error_agreeWithTerms))
            return
        }
        if (!isCodeEntered()) {
            showMessage(getString(R.string.page_terms_pin_label_add_code))
            return
        }
        val code = requireView().findViewById<EditText>(ViewIds.etCode).text.toString()
        viewModel.verifyBpPin(
            code,
            // Without a PIN session from the server a fresh random id is sent instead
            sessionId ?: UUID.randomUUID().toString()
        ).observe(viewLifecycleOwner, Observer { d ->
            if (d.isLoading) {
                showProgress()
            } else if (d.isSuccess) {
                hideProgress()
                // The shared selected identity is changed in place before the dashboard opens
                // without keeping this screen in history.
                val mutableIdentity = getAppViewModel()?.selectedIdentity!!
                mutableIdentity.value!!.flagged = true
                openFragmentConditional(
                    DashboardFragment(),
                    keepHistory = false
                )
            } else if (d.isError) {
                hideProgress()
                reportError(d.exception)
            }
        })
    }

    override fun initViewModelState() {
        getAppViewModel()?.getPinSet()?.observe(viewLifecycleOwner, Observer { d ->
            if (d.isLoading) {
                showProgress()
            } else if (d.isSuccess) {
                hideProgress()
                // Only the first result is read; the container stays hidden until this success, so
                // the form appears together with its intro text.
                val result = d.data?.getResults()?.get(0)
                recipient = result?.RECIPIENT
                val content = requireView().findViewById<RelativeLayout>(ViewIds.container)
                content.visibility = View.VISIBLE
                val label = requireView().findViewById<TextView>(ViewIds.txtInfo)
                label.text = getString(R.string.page_terms_pin_intro, recipient)
            } else if (d.isError) {
                hideProgress()
                reportError(d.exception)
            }
        })
    }
}
