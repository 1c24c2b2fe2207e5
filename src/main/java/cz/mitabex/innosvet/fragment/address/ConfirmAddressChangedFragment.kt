/*
 * Confirmation screen after a correspondence address change: it fills two texts from the fragment
 * arguments, the address under DATA and the consumption places under ITEM. It then clears the
 * navigation host's caches. Both confirm and back lead to the ChangeAddressFragment entry.
 */
package cz.mitabex.innosvet.fragment.address

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.IOnBackPressed
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.R.id as ViewIds

class ConfirmAddressChangedFragment : BaseFragment(), IOnBackPressed {

    override fun setListeners() {
        requireView().findViewById<Button>(ViewIds.btnConfirm).setClickAction {
            // Confirm goes through the activity's back handling instead of navigating on its own.
            activity?.onBackPressed()
        }
    }

    /**
     * Returns to the entry identified by ChangeAddressFragment's simple class name and always
     * reports back as handled.
     */
    override fun handleBackPress(): Boolean {
        mainActivity?.navigator?.navigateBackTo(
            ChangeAddressFragment::class.java.simpleName
        )
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // arguments!! throws if the fragment was created without arguments; a missing key prints
        // as the text null.
        requireView().findViewById<TextView>(ViewIds.txtCurrentAddress).text =
            "Současná korespondenční adresa ${arguments!!.getString(ParamKey.DATA.name)}"
        // ITEM is placed after a strong tag, so it renders in bold.
        requireView().findViewById<TextView>(ViewIds.txtChangeInfo).text =
            Html.fromHtml("Změna byla provedena na těchto místech spotřeby <strong>${arguments!!.getString(ParamKey.ITEM.name)}")

        navigationHost?.clearCaches()
    }

    override fun getLayoutResId() = R.layout.fragment_address_changed

    override fun getTitleResId() = R.string.page_corrAddress_changeAddressTitle
}
