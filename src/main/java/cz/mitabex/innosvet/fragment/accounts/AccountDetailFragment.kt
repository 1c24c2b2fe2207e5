/*
 * Shows one account group's identity details and a tappable list of its contracts. onViewCreated
 * reads the AccountGroup from the arguments, fills the header text views, then observes the
 * navigation host's contract LiveData and shows or hides progress as its state changes. On
 * success, fillContracts inflates one row per contract into contractsContainer, and the host gets
 * back the visible subset through setContracts. Tapping a row stores that contract in the activity
 * view model's selectedContract and opens the commodity or non-commodity detail fragment with a
 * shared-element transition.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.consumption.AccountGroup
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.contract.CommodityContractFragment
import cz.mitabex.innosvet.fragment.contract.NonCommodityContractFragment
import cz.mitabex.innosvet.util.ParamKey

/**
 * Account detail
 */

class AccountDetailFragment : BaseFragment() {
    override val layoutResId: Int
        get() = R.layout.fragment_account
    override val titleResId: Int
        get() = R.string.page_account_detail_screenTitle

    override fun initViews() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The group arrives under ParamKey.ITEM from AccountsFragment.onItemClick, and the
        // non-null cast requires that argument to be present.
        val accountGroup = arguments?.getSerializable(ParamKey.ITEM.name) as AccountGroup

        requireView().findViewById<TextView>(R.id.identityName).text = accountGroup.identityName
        requireView().findViewById<TextView>(R.id.birthdate).text = accountGroup.birthdate
        requireView().findViewById<TextView>(R.id.shortAddress).text = accountGroup.shortAddress

        // The observer is bound to viewLifecycleOwner, so rows are only added while this view
        // exists.
        navigationHost?.getContracts(accountGroup)?.observe(viewLifecycleOwner, Observer {
            if (it.isLoading) {
                showProgress()
            } else if (it.isSuccess) {
                hideProgress()
                fillContracts(it.data)
                // fillContracts lists every contract, while the host receives only those whose
                // isVisible() is true.
                navigationHost?.setContracts(it.data!!.filter { it.isVisible() })
            } else if (it.isError) {
                hideProgress()
            }
        })


        trackScreen(bundleOf("identity" to accountGroup.identityId))
    }

    override val shouldLogScreen: Boolean
        get() = false

    private fun fillContracts(contracts: List<Contract>?) {
        // sortedBy is stable, so rows are grouped by viewType and keep their loaded order inside
        // each group; viewTypes [2, 1, 2] become [1, 2, 2] with the two 2s in their original
        // order.
        contracts?.sortedBy { it.viewType }?.forEach() {
            // The ScrollView is passed only so the row gets matching layout params; with
            // attachToRoot false the row is attached later to contractsContainer.
            var item = layoutInflater.inflate(
                R.layout.item_icon_text,
                requireView().findViewById<ScrollView>(R.id.scrollView),
                false
            )
            // Electricity commodities get the lightning icon tinted violetLight, and other
            // commodities get the flame tinted blueLight. Non-commodities get their own icon with
            // the tint cleared so the drawable keeps its colours.
            if (it.isCommodity()) {
                if (it.isEl())
                    item.findViewById<ImageView>(R.id.imgIcon)
                        .setImageResource(R.drawable.ic_mitabex_picto_lightning)
                else
                    item.findViewById<ImageView>(R.id.imgIcon)
                        .setImageResource(R.drawable.ic_flame)
                item.findViewById<ImageView>(R.id.imgIcon)
                    .setImageTintList(
                        ColorStateList.valueOf(
                            resources.getColor(
                                if (it.isEl())
                                    R.color.violetLight
                                else
                                    R.color.blueLight

                            )
                        )
                    )
            } else {
                item.findViewById<ImageView>(R.id.imgIcon)
                    .setImageResource(R.drawable.ic_nocomodity)
                item.findViewById<ImageView>(R.id.imgIcon).setImageTintList(
                    null
                )
            }


            item.findViewById<TextView>(R.id.addressText).text = it.ADDRESS

            requireView().findViewById<LinearLayout>(R.id.contractsContainer).addView(item)

            // The contract is kept in the tag because inside the click listener `it` is the
            // clicked view, not the contract.
            item.tag = it
            item.setOnClickListener {
                val contract = it.tag as Contract
                if (contract.isCommodity()) {
                    openContractDetail(CommodityContractFragment(), contract, item)
                } else {
                    openContractDetail(NonCommodityContractFragment(), contract, item)
                }

            }
        }
    }

    /**
     * The contract is placed in the activity view model before navigation, so the selection is
     * already set when the detail fragment is opened.
     */
    fun openContractDetail(fragment: BaseFragment, contract: Contract, view: View) {
        mainActivity?.viewModel?.selectedContract?.value = contract
        // Each row gets the shared-element name only when it is clicked, so only the tapped row is
        // named "contract" for the transition.
        view.transitionName = "contract"
        openFragmentSharedElement(fragment, view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
