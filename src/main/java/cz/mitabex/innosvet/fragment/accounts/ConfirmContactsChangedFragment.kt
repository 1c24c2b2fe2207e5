/*
 * Shows the confirmation after a contact name change in one of two modes, chosen by the CONTRACT
 * argument. Contract mode swaps the headline and button texts and hides the account title. It also
 * shows the accounts and name containers and adds one row for each contract held by the navigation
 * host. Both modes show the old and new names from VALUE and CHANGE, reset the navigation host and
 * track the launch under a name specific to the mode. Confirm goes back instead of opening a new
 * screen.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.helpers.AppRater
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.R.id as ViewIds

class ConfirmContactsChangedFragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // An absent CONTRACT flag counts as false, so a bundle without it takes the account branch
        // and keeps the layout's default texts.
        if (arguments!!.getBoolean(ParamKey.CONTRACT.name, false)) {
            find<TextView>(ViewIds.txtHeadline).setText(R.string.page_personalData_changeAcceptedLabel)
            find<TextView>(ViewIds.txtAccountTitle).visibility = View.GONE
            find<Button>(ViewIds.btnConfirm).setText(R.string.page_contract_detail_show_contract)

            // ITEM is read only in contract mode; outside it the account info keeps its layout
            // visibility.
            if (arguments!!.getBoolean(ParamKey.ITEM.name, false)) {
                find<TextView>(ViewIds.txtAccountInfo).visibility = View.VISIBLE
            }

            find<LinearLayout>(ViewIds.accountsContainer).visibility = View.VISIBLE
            find<LinearLayout>(ViewIds.nameContainer).visibility = View.VISIBLE

            addContractViews()

            AppRater.trackLaunch(activity, "ContractContactNameChanged")
        } else {
            AppRater.trackLaunch(activity, "AccountContactNameChanged")
        }

        find<TextView>(ViewIds.txtName).text = arguments!!.getString(ParamKey.VALUE.name)
        find<TextView>(ViewIds.txtNewName).text = arguments!!.getString(ParamKey.CHANGE.name)

        navigationHost?.reset()
    }

    // Adds one row per contract, sorted by view type, into the accounts container
    private fun addContractViews() {
        // When the host or its contract list is null, no rows are added and the container stays
        // empty.
        val contracts = navigationHost?.contracts

        // sortedBy returns a new sorted list and is stable, so contracts with equal viewType keep
        // the host's order.
        contracts?.sortedBy { it.viewType }?.forEach { item ->
            layoutInflater.inflate(R.layout.item_inline_contract, find(ViewIds.contentContainer), false).apply {
                // A commodity contract that passes isEl gets the lightning icon and any other
                // commodity gets the flame. A non-commodity contract gets the no-commodity icon.
                if (item.isCommodity()) {
                    findViewById<ImageView>(ViewIds.imgCommodity).setImageResource(
                            if (item.isEl())
                                R.drawable.ic_mitabex_picto_lightning
                            else
                                R.drawable.ic_flame
                    )
                } else {
                    findViewById<ImageView>(ViewIds.imgCommodity).setImageResource(R.drawable.ic_nocomodity)
                }

                findViewById<TextView>(ViewIds.txtLine2).text = item.ADDRESS
                findViewById<TextView>(ViewIds.txtLine1).text = item.getTitle()

                setBackgroundResource(R.color.backgroundSecondary)

                find<LinearLayout>(ViewIds.accountsContainer).addView(this)
            }
        }
    }

    override fun initViews() {
        // Unlike the single-contact confirmation, this returns to the previous screen rather than
        // opening the dashboard.
        find<Button>(ViewIds.btnConfirm).setClickAction {
            activity?.onBackPressed()

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val layoutResId: Int get() = R.layout.fragment_contscts_changed

    override val titleResId: Int get() = R.string.page_changeContactDetails_title
}
