/*
 * Confirms a changed delivery method by reading the delivery code and, for email, the address from
 * the fragment arguments, then fitting the labels to that code. Each time the view is created it
 * also clears the app view model caches. If demo mode is on, it shows the delete button and turns
 * demo mode off. Continue leads to the dashboard and delete leads to DeleteAccountInfoFragment.
 */
package cz.mitabex.innosvet.fragment.elko

import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.accounts.DeleteAccountInfoFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_elko_changed.*

class ConfirmElkoChangedFragment : BaseFragment() {
    // Both buttons open their target through openFragmentConditional with the same false flag and
    // the clicked view.
    override fun initViews() {
        setClickAction(button_continue) {
            openFragmentConditional(DashboardFragment(), false, it)
        }
        setClickAction(btnDelete) {
            openFragmentConditional(DeleteAccountInfoFragment(), false, it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ParamKey.ITEM must be present or this throws. Only "E" and "I" change the layout; any
        // other code leaves the layout defaults in place.
        val deliveryType = arguments!!.getString(ParamKey.ITEM.name)!!
        when (deliveryType) {
            "E" -> {
                // The address comes from ParamKey.EMAIL; if it is absent the text is set to null,
                // which a TextView shows as empty.
                txtEmail.text =
                    arguments!!.getString(ParamKey.EMAIL.name)
                txtType.text =
                    getString(R.string.page_elko_sendingMethod_email)
            }
            "I" -> {
                // In-app delivery has no address, so both the email label and its value are
                // hidden.
                txtEmailInfo.visibility = GONE
                txtEmail.visibility = GONE
                txtType.text =
                    getString(R.string.page_elko_sendingMethod_innosvet)
            }
        }
        // This runs on every view creation, including a view recreated after a configuration
        // change.
        getAppViewModel()?.clearCaches()
        // The flag is reset right after the button is shown, so a later visit shows it again only
        // if demoMode has been set to true once more.
        if (getAppViewModel()?.demoMode == true) {
            btnDelete.visibility = VISIBLE
            getAppViewModel()?.demoMode = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutResId() = R.layout.fragment_elko_changed

    override fun getTitleResId() = R.string.page_Elko
}
