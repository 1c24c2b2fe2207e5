/*
 * Shows the documents menu, where each button opens a document screen and logs a tracking event.
 * The energy and services buttons are shown or hidden from the whole contract list each time the
 * selected contract changes. The other and payments buttons always open their screens.
 * DocumentsFragment receives a boolean under ParamKey.VALUE: true for energy documents and false
 * for service documents.
 */
package cz.mitabex.innosvet.fragment

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_documents_menu.*

class DocumentsMenuFragment : BaseFragment(), IRootFragment {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedElementEnterTransition = MaterialContainerTransform()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_documents_menu

    override fun getTitleResId() = R.string.page_documents_title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedElementEnterTransition = MaterialContainerTransform()
        val actionBar = mainActivity?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        updateMenuVisibility()

    }

    private fun updateMenuVisibility() {
        // Both buttons start disabled so neither works before the observer first runs, and a
        // button set to GONE is never re-enabled here.
        btnServices.isEnabled = false
        btnEnergy.isEnabled = false
        // Runs on every selected-contract emission and is bound to the view lifecycle, so it stops
        // when the view is destroyed. It reads all contracts, not only the selected one.
        appViewModel?.selectedContract?.observe(viewLifecycleOwner, Observer { contract ->
            // energy documents need a commodity contract, service documents a non-commodity one
            if (appViewModel?.contracts?.filter(Contract::isCommodity)?.isNotEmpty() == true) {
                btnEnergy.isEnabled = true
                btnEnergy.visibility = View.VISIBLE
            } else {
                btnEnergy.visibility = View.GONE
            }
            // If the view model or contract list is null, the check is not true, so the button is
            // hidden just as for an empty list.
            if (appViewModel?.contracts?.filterNot(Contract::isCommodity)?.isNotEmpty() == true) {
                btnServices.isEnabled = true
                btnServices.visibility = View.VISIBLE
            } else {
                btnServices.visibility = View.GONE
            }
        })
    }

    override fun initViews() {
        // Passes VALUE false so DocumentsFragment shows service documents; the energy button
        // passes true.
        btnServices.setClickAction { v ->
            openFragmentTransition(DocumentsFragment(), bundleOf(ParamKey.VALUE.name to false), true, v)
            trackEvent("Page.Documents.Services")
        }
        btnEnergy.setClickAction { v ->
            openFragmentTransition(DocumentsFragment(), bundleOf(ParamKey.VALUE.name to true), true, v)
            trackEvent("Page.Documents.Energy")
        }
        btnOther.setClickAction { v ->
            openFragmentConditional(DocumentsOtherFragment(), true, v)
            trackEvent("Page.Documents.Other")
        }
        btnPayments.setClickAction { v ->
            openFragmentConditional(PaymentDocumentsFragment(), true, v)
            trackEvent("Page.Documents.Payments")
        }
        // Hands back navigation to the activity's own back handling instead of popping this
        // fragment directly.
        btnBack.setClickAction { mainActivity?.onBackPressed() }
    }
}
