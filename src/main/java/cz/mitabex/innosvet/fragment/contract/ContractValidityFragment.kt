/*
 * Lets the user request a call back about a contract's validity from a single button.
 * onViewCreated reads the contract key from the arguments, switches the window to pan mode, and
 * wraps the button in a CountDownButton set up with the "ContractValidity" key and dataStore. A
 * click posts the request through the navigation host and observes the loading, success and error
 * states. On success it runs the countdown and shows a confirmation that navigates back. onDestroy
 * restores resize mode and stops the countdown, so it relies on onViewCreated having assigned the
 * button wrapper.
 */
package cz.mitabex.innosvet.fragment.contract

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import app.viewmodel.BillingViewModel
import dialog.ConfirmCallback
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.UploadTokenResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import repository.Resource
import app.widgets.CountDownButton
import java.util.HashMap

class ContractValidityFragment : BaseContractViewModelFragment<BillingViewModel>() {

    private var contractKey: String? = null
    /**
     * Assigned in onViewCreated; the success path and onDestroy use it, so it must be set before
     * either runs.
     */
    private lateinit var countDownButton: CountDownButton

    override fun isContainerClickable(): Boolean {
        return false
    }

    override fun initViews() {
        (getCachedView(R.id.btnCall) as Button).setClickAction {
            // The contract must carry a partner id for the request to be posted.
            val partnerId = getContract().PARTNER_ID!!
            // The contract key comes from the fragment arguments and may be null if none was
            // passed; the other text arguments are fixed literals.
            navigationHost?.postCallMeBack("CMB innosv\u011bt aplikace Andorid", "Platnost smlouvy", partnerId, "CMB5app", contractKey, "")?.observe(viewLifecycleOwner, object : Observer<Resource<UploadTokenResponse?>> {
                override fun onChanged(res: Resource<UploadTokenResponse?>) {
                    when {
                        res.isLoading -> showProgress()
                        res.isSuccess -> {
                            hideProgress()
                            countDownButton.start()
                            countDownButton.reset()
                            showConfirmDialog(getString(R.string.page_contract_detail_dueDate_success), null, getString(R.string.ok), object : ConfirmCallback {
                                override fun onConfirm() {
                                    // Confirming the dialog leaves the screen through back
                                    // navigation.
                                    activity?.onBackPressed()
                                }
                            })
                        }
                        res.isError -> {
                            hideProgress()
                            // On failure the countdown is not started, and the user only sees a
                            // message.
                            showMessage(getString(R.string.page_contract_detail_dueDate_failure))
                        }
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.also {
            // Restores the resize mode that onViewCreated replaced with pan.
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        countDownButton.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.also {
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        contractKey = arguments?.getString(ParamKey.ITEM.name)
        // Built after super.onViewCreated, so the cache can find the button in the created view.
        countDownButton = CountDownButton(getCachedView(R.id.btnCall) as Button)
        countDownButton.setup("ContractValidity", dataStore)
    }

    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    override fun initViewModelState() {
    }

    private var viewCache: java.util.HashMap<Int, View?>? = null

    /**
     * Uses the same lazy id-to-view lookup as the activation fragment; it returns null while no
     * root view exists and is cleared in onDestroyView.
     */
    override fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun updateContent() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun getLayoutResId() = R.layout.fragment_contract_validity

    override fun getTitleResId() = R.string.page_contract_detail_dueDate
}
