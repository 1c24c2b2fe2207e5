/*
 * Lets the user change the phone and email of the selected identity. Two text watchers enable the
 * accept button only when the input differs from the stored values. A click validates the fields,
 * normalizes the phone and submits the change through ContractViewModel.getAccountDetails. On
 * success it writes the new values back into the identity and opens ConfirmContactChangedFragment.
 * The selected identity from appViewModel is shared state read at every step, and
 * updateAcceptButton assumes it is already set. onViewCreated switches the window to pan mode and
 * onDestroy sets it back to resize.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.Validators
import app.helpers.hideKeyboard
import app.helpers.setClickAction
import app.helpers.setDisabledStyle
import app.helpers.setEnabledStyle
import kotlinx.android.synthetic.main.fragment_change_contacts.*
import app.viewmodel.ContractViewModel

class ChangeContactsFragment : BaseViewModelFragment<ContractViewModel>() {


  override fun getLayoutResId(): Int {
    return R.layout.fragment_change_contacts
  }

  override fun getTitleResId(): Int {
    return R.string.page_changeContactDetails_title2
  }

  /**
   * Compares an entered phone with a stored one after dropping a leading +420 or 00420. Only the
   * entered side is trimmed and stripped of spaces, so " +420 123 456 789" compared with stored
   * "+420123456789" gives "123456789" on both sides and matches. A null stored phone never
   * matches.
   */
  private fun arePhonesEqual(a: String, b: String?): Boolean {
    val tempA = a.trim().replace(" ", "").removePrefix("+420").removePrefix("00420")
    val tempB = b?.removePrefix("+420")?.removePrefix("00420")
    return tempA == tempB
  }

  /**
   * Disables the button when nothing would change: the phone equals the stored one and the email
   * is equal or empty, or the email is equal and the phone is empty. Otherwise it enables the
   * button if either field has text, and disables it when both are empty. The !! on the identity
   * makes a missing selection throw here.
   */
  private fun updateAcceptButton() {
    val identity = appViewModel?.selectedIdentity?.value!!
    if (arePhonesEqual(etPhone.text.toString(), identity.tel) && etEmail.text.toString() == identity.email)
      btnAccept.setDisabledStyle()
    else {
      if (arePhonesEqual(etPhone.text.toString(), identity.tel) && etEmail.text.isEmpty())
        btnAccept.setDisabledStyle()
      else {
        if (etEmail.text.toString() == identity.email && etPhone.text.isEmpty())
          btnAccept.setDisabledStyle()
        else {
          if (!etPhone.text.isEmpty())
            btnAccept.setEnabledStyle()
          else {
            if (!etEmail.text.isEmpty())
              btnAccept.setEnabledStyle()
            else
              btnAccept.setDisabledStyle()
          }
        }
      }
    }


  }

  /**
   * Clears earlier error styling first, then checks the email before the phone and returns false
   * at the first failure, so only one error dialog is shown. An empty field skips its checks
   * entirely.
   */
  private fun validateFields(): Boolean {

    // Reset some validator stuff
    etPhone.setBackgroundResource(R.drawable.bg_edittext)
    etEmail.setBackgroundResource(R.drawable.bg_edittext)
    etPhoneError.visibility = View.GONE
    etEmailError.visibility = View.GONE
    tvPhone.setTextColor(resources.getColor(R.color.colorPrimary))
    tvEmail.setTextColor(resources.getColor(R.color.colorPrimary))

    // Spaces are removed before checking, so "123 456 789" is judged as the 9-character
    // "123456789".
    val phone = etPhone.text.toString().trim().replace(" ", "")
    val email = etEmail.text.toString()

    if (email.isNotEmpty()) {
      if (!Validators.isValidEmail(email)) {
        showMessageWithTitle(getString(R.string.validation_error_email),
            getString(R.string.common_error))
        return false
      } else if (email.contains(".@") || email.contains("-@")) {
        showMessageWithTitle(getString(R.string.validation_error_email),
            getString(R.string.common_error))
        return false
      }
    }

    if (phone.isNotEmpty()) {
      var isValid = Patterns.PHONE.matcher(phone).matches()

      // MIN validation
      if (phone.length < 9) {
        isValid = false
      }
      // Numbers longer than 9 characters must carry the +420 or 00420 prefix: "0123456789" fails
      // while "+420123456789" passes. Exactly 9 characters needs no prefix.
      if (phone.length > 9) {
        if ((!phone.startsWith("+420")) && (!phone.startsWith("00420"))) {
          isValid = false
        }
      }

      if (!isValid) {
        showMessageWithTitle(getString(R.string.page_changeContact_phoneNumberError),
            getString(R.string.common_error))
        return false
      }
    }
    return true
  }

  override fun initViews() {
    btnAccept.setClickAction {

      mainActivity?.hideKeyboard()

      appViewModel?.selectedIdentity?.value?.let {
        if (validateFields()) {

          var phone: String? = etPhone.text.toString().trim().replace(" ", "")
          // A bare 9-character number gets +420 prepended, so "123456789" is sent as
          // "+420123456789". An empty field falls back to the stored value, so only edited fields
          // differ from the identity.
          if (phone!!.length == 9) {
            phone = "+420$phone"
          }
          if (phone!!.isEmpty()) {
            phone = it.tel
          }
          var email: String? = etEmail.text.toString()
          if (email!!.isEmpty()) {
            email = it.email
          }

          // Only the first account's AccountID is sent. Each click registers a new observer on the
          // returned LiveData, bound to the view lifecycle.
          viewModel.getAccountDetails(it.accountsList[0].AccountID!!, phone, email).observe(
              viewLifecycleOwner, Observer { resource ->
            when {
              resource.isLoading -> {
                showProgress()
                return@Observer
              }

              resource.isError -> {
                hideProgress()
                reportError(resource.exception)
                return@Observer
              }

              resource.isSuccess -> {
                hideProgress()
                // The identity object is updated in place, so later reads of selectedIdentity see
                // the new values. The same values go to the confirmation screen under the EMAIL
                // and PHONE keys.
                it.email = email
                it.tel = phone
                val args = bundleOf(ParamKey.EMAIL.name to email, ParamKey.PHONE.name to phone)
                openFragmentTransition(ConfirmContactChangedFragment(), args, false)
              }
            }
          })
        }
      }
    }

    etPhone.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(p0: Editable?) {
        updateAcceptButton()
      }

      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }
    })

    etEmail.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(p0: Editable?) {
        updateAcceptButton()
      }

      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      }
    })

  }

  override fun initViewModelState() {
    val identity = appViewModel?.selectedIdentity?.value

    identity?.let {
      // Shows the currently stored phone and email. Nothing is set if no identity is selected.
      tvPhoneNotVerified.text = identity.tel
      tvEmailNotVerified.text = identity.email
    }
  }

  override fun createViewModel(): ContractViewModel {
    return ContractViewModel()
  }

  override fun onDestroy() {
    super.onDestroy()
    activity?.window?.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    mainActivity?.supportActionBar?.show()
    mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

    // The button starts disabled and changes only once a text watcher fires.
    btnAccept.setDisabledStyle()
  }
}
