/*
 * Shows the account's gas and electricity contracts and its current delivery method, and lets the
 * user open ElkoSetupFragment with that method. onViewCreated starts setObservers. Each
 * contract-list emission rebuilds the contract rows and then starts two requests for the selected
 * identity. Marketing info supplies the delivery code and paperless flag and reveals the content.
 * The Elko data supplies the email address. The setup button depends on deliveryType, which only
 * the marketing-info observer sets.
 */
package cz.mitabex.innosvet.fragment.elko

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.os.bundleOf
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.IOnBackPressed
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_elko.*
import kotlinx.android.synthetic.main.item_simple_contract.view.*

class ElkoFragment : BaseFragment(), IOnBackPressed {

    private fun setObservers() {
        // On each emission the content is hidden behind progress, and it reappears only when
        // marketing info succeeds or fails.
        getAppViewModel()?.contractList?.observe(viewLifecycleOwner, {
            container.visibility = GONE
            showProgress()
            // The container is hidden and progress shown even when the list is null.
            if (it == null) return@observe
            // Only gas and electricity contracts are listed, ordered by viewType, in place of the
            // rows of an earlier emission.
            ll_contractTypeContainer.removeAllViews()
            // Example: an electricity contract with viewType 2 and a gas contract with viewType 1
            // give the gas row first, then the electricity row; any other contract is dropped.
            it.filter { item ->
                item.isGas() || item.isEl()
            }.sortedBy { item -> item.viewType }.forEach { contract ->
                val view = layoutInflater.inflate(
                    R.layout.item_simple_contract,
                    container,
                    false
                )
                view.imgIcon.apply {
                    // Commodity contracts get a lightning icon tinted violetLight for electricity,
                    // or a flame tinted blueLight otherwise. Non-commodity contracts get their own
                    // icon with no tint.
                    if (contract.isCommodity()) {
                        setImageResource(if (contract.isEl()) R.drawable.ic_mitabex_picto_lightning else R.drawable.ic_flame)
                        imageTintList = ColorStateList.valueOf(
                            if (contract.isEl()) this@ElkoFragment.resources.getColor(R.color.violetLight)
                            else this@ElkoFragment.resources.getColor(R.color.blueLight)
                        )
                    } else {
                        setImageResource(R.drawable.ic_nocomodity)
                        imageTintList = null
                    }
                }
                view.tv_address.text = contract.ADDRESS
                view.tv_contractId.text = contract.getTitle()

                ll_contractTypeContainer.addView(view)
            }


            // A new request and observer are made on every contract-list emission, and
            // selectedIdentity and its value must be non-null or this throws.
            getAppViewModel()?.getMarketingInfo(
                getAppViewModel()?.selectedIdentity!!.value!!
            )?.observe(viewLifecycleOwner, { d ->
                if (d.isLoading) {
                    container.visibility = GONE
                    showProgress()
                } else if (d.isSuccess) {
                    container.visibility = VISIBLE
                    hideProgress()


                    // Z028 carries the delivery method code
                    deliveryType =
                        (d.data!!.getResults()!![0].get("Z028") as? String)
                            ?.toUpperCase()!!

                    txtDeliveryLabel.visibility = VISIBLE
                    txtDelivery.visibility = VISIBLE

                    // "I" and "E" show the active label and "P" shows postal as inactive. Any
                    // other code shows inactive in both texts plus an error message, and only "E"
                    // reveals the email value.
                    when (deliveryType) {
                        "I" -> {
                            txtDelivery.text =
                                getString(R.string.page_elko_sendingMethod_innosvet)
                            txtElko.text =
                                getString(R.string.page_elko_active_label)
                        }
                        "E" -> {
                            txtEmailValue.visibility = VISIBLE
                            txtDelivery.text =
                                getString(R.string.page_elko_sendingMethod_email)
                            txtElko.text =
                                getString(R.string.page_elko_active_label)

                        }
                        "P" -> {
                            txtDelivery.text =
                                getString(R.string.page_elko_sendingMethod_postal)
                            txtElko.text =
                                getString(R.string.page_elko_inactive_label)
                        }
                        else -> {
                            txtDelivery.text =
                                getString(R.string.page_elko_inactive_label)
                            txtElko.text =
                                getString(R.string.page_elko_inactive_label)
                            showMessage(getString(R.string.page_elko_error))
                        }
                    }

                    // Z008 is read the same way as Z028. Only "X" reveals elfaContainer, and
                    // nothing here hides it again.
                    val paperlessMode =
                        (d.data!!.getResults()!![0].get("Z008") as? String)
                            ?.toUpperCase()!!

                    if (paperlessMode == "X") {
                        elfaContainer.visibility = VISIBLE
                    }

                } else if (d.isError) {
                    container.visibility = VISIBLE
                    hideProgress()
                    reportError(d.exception)
                }

            })

            // This request fills the email shown in "E" mode with the first communication entry's
            // EmailAddress, or empty text if there is none. Loading is ignored, and accountId must
            // be present.
            getAppViewModel()?.getElko(getAppViewModel()?.selectedIdentity?.value?.accountId!!)
                ?.observe(viewLifecycleOwner, { d ->
                    if (d.isError) {
                        reportError(d.exception)
                    } else if (d.isSuccess) {
                        txtEmailValue.text =
                            d.data?.getData()?.ZElKoPartnerCommunicationSet?.results?.firstOrNull()?.EmailAddress
                    }
                })
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutResId() =
        R.layout.fragment_elko

    override fun getTitleResId() = R.string.page_Elko

    override fun initViews() {
        // Until marketing info has set deliveryType the click does nothing. After that,
        // ElkoSetupFragment gets the current code under ParamKey.ITEM.
        setClickAction(btn_setup) {
            deliveryType?.let {
                navigate(
                    ElkoSetupFragment(),
                    bundleOf(ParamKey.ITEM.name to it)
                )
            }
        }
    }

    override fun handleBackPress(): Boolean {
        // Back is handled only when the screen was opened with ParamKey.TARGET, returning to the
        // dashboard as root. Returning false leaves back handling to the caller.
        if (arguments?.containsKey(ParamKey.TARGET.name) == true) {
            navigate(
                DashboardFragment(),
                false
            )

            return true
        }

        return false
    }

    // Null until the marketing-info observer stores the upper-cased Z028 code here.
    private var deliveryType: String? = null

}
