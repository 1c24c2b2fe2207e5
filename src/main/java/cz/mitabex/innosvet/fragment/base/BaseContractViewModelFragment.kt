/*
 * Base for screens tied to one selected contract. It observes the host's selected-contract
 * LiveData, fills the identity header (title, address, icon and background by commodity type or
 * service group), stores that contract in `contract` and then calls the subclass's updateContent.
 * When the header is clickable it toggles a dropdown of commodity contracts; picking one writes it
 * back to the same LiveData, which runs the observer again. The `popup` field is the shared
 * open/closed state used by the click toggle, back press and onPause. `contract` is lateinit, so
 * anything reading it needs the observer to have delivered a contract first.
 */
@file:Suppress("INAPPLICABLE_JVM_NAME")
package cz.mitabex.innosvet.fragment.base

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.adapters.ContractAdapter
import app.datastore.SharedPrefsDataStore
import app.helpers.DateUtils2
import app.helpers.setClickAction
import app.helpers.setImageTint
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.IOnBackPressed
import ui.popup.ContractsPopup
import java.util.Calendar

abstract class BaseContractViewModelFragment<V : ViewModel> : BaseViewModelFragment<V>(), IOnBackPressed, ContractAdapter.OnContractClickListener {
    var showDropdown: Boolean = false
    /**
     * Both names read and write the same storage through the property delegate; the renamed JVM
     * accessors keep them from colliding with showDropdown's own getter and setter.
     */
    @get:JvmName("isShowDropdownAlias") @set:JvmName("setShowDropdownAlias") var isShowDropdown: Boolean by this::showDropdown
    lateinit var contract: Contract
    /**
     * Returns the lateinit field, so it throws until the observer has set a contract; the JVM name
     * avoids a clash with the property's generated getter.
     */
    @JvmName("contractOf") fun getContract() = contract
    /**
     * Non-null exactly while the dropdown is open; handleBackPress and showIdentitiesPopup branch
     * on it.
     */
    var popup: ContractsPopup? = null
    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun hidePopup() {
        // The rotation is relative to the current angle, so each call flips the arrow whether or
        // not a popup was open.
        requireView().findViewById<ImageView>(R.id.imgArrow).animate().rotationBy(180f).start()
        if (popup != null) {
            popup!!.dismiss()
            popup = null
        }
    }

    private fun showNotShowTodayDialog(title: String, message: String) {
        // The warning is shown at most once per day for each contract
        val todayMarker =
            SharedPrefsDataStore.Key.WARNING.name + contract.CONTRACT_ID
        // The stored value is a day of the year, e.g. pressing OK on day 45 stores 45, so later
        // checks that day skip the dialog and day 46 shows it again.
        val nowDayOfYear = Calendar.getInstance()[Calendar.DAY_OF_YEAR]
        val lastWarning = dataStore.getInt(todayMarker)
        if (lastWarning != nowDayOfYear) {
            val titleText: String = getString(R.string.common_button_not_show_today)
            // Only the OK button, labelled "not show today", records the day; closing the dialog
            // any other way leaves it to show again.
            showConfirmDialog(
                message,
                title,
                titleText,
                onOK = {
                    dataStore.putInt(todayMarker, nowDayOfYear)
                })
        }
    }

    private fun showBackDialog(title: String, message: String) {
        // Progress is hidden before the dialog appears. OK then sends a back press.
        hideProgress()
        val titleText: String = getString(R.string.page_aboutApp_newsBack)
        showConfirmDialog(
            message,
            title,
            titleText,
            onOK = {
                activity
                    ?.onBackPressed()
            })
    }

    /**
     * Chooses a warning by status code: M and S always warn, O and Z only when
     * DateUtils2.daysBetween(cutoffDate, now) is 14 or more (e.g. 20 warns, 10 does not); null and
     * any other code show nothing.
     */
    fun showContactStatus(contractStatus: String?, cutoffDate: Long) {
        if (contractStatus != null) when (contractStatus) {
                "M" -> {
                    showNotShowTodayDialog(getString(R.string.page_contract_detail_contact_status_m),
                        getString(R.string.page_contract_detail_contact_status_m2)
                    )
                }
                "S" -> {
                    showNotShowTodayDialog(
                        getString(R.string.page_contract_detail_contact_status_s),
                        getString(R.string.page_contract_detail_contact_status_s2)
                    )
                }
                "O", "Z" -> {
                    if (DateUtils2.daysBetween(cutoffDate, System.currentTimeMillis()) >= 14) {
                        showNotShowTodayDialog(
                            getString(R.string.page_consumption_simulation_short_period_title),
                            getString(R.string.page_contract_detail_contact_status_o2)
                        )
                    }
                }
            }
    }

    /**
     * Returns false after showing a leave-screen dialog for D or L, and true for null or any other
     * code.
     */
    fun checkContactStatus(contractStatus: String?): Boolean {
        if (contractStatus != null) {
            when (contractStatus) {
                "D" -> {
                    showBackDialog(
                        getString(R.string.page_dashboard_contractStatus_deactivated),
                        getString(R.string.page_contract_detail_contact_status_d)
                    )
                    return false
                }
                "L" -> {
                    showBackDialog(
                        getString(R.string.page_contract_detail_contact_status_l),
                        getString(R.string.page_contract_detail_contact_status_l2)
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Electricity gives kWh and everything else, gas and non-commodity included, gives m3; it
     * reads `contract`, so it needs the observer to have run.
     */
    val unitLabel: String get() {
        return if (contract.isEl()) getString(R.string.common_kwh) else getString(
            R.string.common_m3
        )
    }

    /**
     * Writing the LiveData is what updates the header and `contract`, through the observer set up
     * in onViewCreated.
     */
    override fun onContractClicked(contract: Contract) {
        hidePopup()
        navigationHost?.selectedContract?.value = contract
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedElementEnterTransition = MaterialContainerTransform()
    }

    /**
     * Consumes the back press only to close an open popup; otherwise returns false so normal back
     * handling goes on.
     */
    override fun handleBackPress(): Boolean {
        if (popup != null) {
            hidePopup()
            return true
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // Closes the dropdown whenever the screen pauses, so `popup` is null again when the screen
        // resumes.
        hidePopup()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(isHomeUpEnabled())

        // Bound to the view lifecycle, so updates stop when the view is destroyed; null values
        // leave the header and `contract` unchanged.
        navigationHost?.selectedContract?.observe(viewLifecycleOwner,
            object : Observer<Contract?> {
                override fun onChanged(contract: Contract?) {
                    if (contract == null) return
                    requireView().findViewById<TextView>(R.id.lbContract).setText(
                        if (contract.isCommodity()) contract.getTitle() else contract.getNonCommodityTitle());
                    requireView().findViewById<TextView>(R.id.lbContractAddress)
                        .setText(contract.ADDRESS);
                    // Padding is reset because the non-commodity branch adds padding to this same
                    // view, which would otherwise stay after switching to gas or electricity.
                    requireView().findViewById<ImageView>(R.id.imgContract)
                        .setPadding(0, 0, 0, 0);
                    if (contract.isGas()) {
                        requireView().findViewById<RelativeLayout>(R.id.containerIdentity)
                            .setBackgroundResource(R.color.blueLight);
                        requireView().findViewById<ImageView>(R.id.imgContract)
                            .setImageResource(R.drawable.ic_gas);
                        // Clears the white tint that the non-commodity branch sets on this view.
                        requireView().findViewById<ImageView>(R.id.imgContract)
                            .setImageTintList(null);
                    } else if (contract.isEl()) {
                        requireView().findViewById<RelativeLayout>(R.id.containerIdentity)
                            .setBackgroundResource(R.color.violetLight);
                        requireView().findViewById<ImageView>(R.id.imgContract)
                            .setImageResource(R.drawable.ic_el);
                        requireView().findViewById<ImageView>(R.id.imgContract)
                            .setImageTintList(null);
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.containerIdentity)
                            .setBackgroundResource(R.color.colorAccent);
                        requireView().findViewById<ImageView>(R.id.imgContract)
                            .setImageResource(R.drawable.ic_nocomodity)
                        requireView().findViewById<ImageView>(R.id.imgContract)
                            .setImageTint(R.color.white)
                        val p = resources.getDimensionPixelSize(R.dimen.quantum);
                        requireView().findViewById<ImageView>(R.id.imgContract)
                            .setPadding(p, p, p, p);
                        // A known service group replaces the generic non-commodity icon; an
                        // unknown group keeps it.
                        when (contract.SERVICE_GROUP) {
                            "SENSOR" -> {
                                requireView().findViewById<ImageView>(R.id.imgContract)
                                    .setImageResource(R.drawable.ic_mitabex_picto_eye);
                            }
                            "LED_LEAS" -> {
                                requireView().findViewById<ImageView>(R.id.imgContract)
                                    .setImageResource(R.drawable.ic_mitabex_picto_light_bulb);
                            }
                            "INSURANCE" -> {
                                requireView().findViewById<ImageView>(R.id.imgContract)
                                    .setImageResource(R.drawable.ic_hand_shake);
                            }
                            "SPZ" -> {
                                requireView().findViewById<ImageView>(R.id.imgContract)
                                    .setImageResource(R.drawable.ic_mitabex_picto_tools);
                            }
                            "DET_LEAS" -> {
                                requireView().findViewById<ImageView>(R.id.imgContract)
                                    .setImageResource(R.drawable.ic_mitabex_picto_det);
                            }
                            "ASSISTANCE" -> {
                                requireView().findViewById<ImageView>(R.id.imgContract)
                                    .setImageResource(R.drawable.ic_mitabex_picto_person_gear);
                            }
                        }
                    }
                    // Set before updateContent so the subclass reads the newly selected contract.
                    this@BaseContractViewModelFragment.contract = contract;
                    updateContent();

                    // The non-null assertion throws if SENZOR_ACTIVE is null.
                    analytics.setUserProperty("Sensor", contract.SENZOR_ACTIVE!!.toString())
                }
            });

        // Checked once when the view is created; if it is false, the arrow is hidden and the
        // header gets no click action.
        if (isContainerClickable()) {
            // The arrow flips here on every click, and hidePopup flips it again when the popup is
            // closed by a choice, back press or pause.
            requireView().findViewById<RelativeLayout>(R.id.containerIdentity).setClickAction {
                requireView().findViewById<ImageView>(R.id.imgArrow).animate().rotationBy(180f)
                    .start();
                showIdentitiesPopup();
            }
        } else {
            requireView().findViewById<ImageView>(R.id.imgArrow).visibility = View.GONE;
        }
    }

    /**
     * Acts as a toggle: it opens the dropdown when none is shown, otherwise dismisses it.
     */
    open fun showIdentitiesPopup() {
        if (popup == null) {
            val contracts = navigationHost?.contracts
            if (contracts == null) {
                return;
            }
            val commodityContracts = ArrayList<Contract>();
            for (contract2 in contracts) {
                // Only commodity contracts whose status is not V, R or Q are offered.
                if (contract2.isCommodity() && contract2.STATUS != "V"
                    && contract2.STATUS != "R"
                    && contract2.STATUS != "Q"
                ) {
                    commodityContracts.add(contract2);
                }
            }

            // Without a current selection no popup is created and `popup` stays null.
            navigationHost?.selectedContract?.value?.let {
                popup = ContractsPopup.create(
                    layoutInflater, commodityContracts, it, this, requireView().height - requireView().findViewById<RelativeLayout>(R.id.containerIdentity).height)
                popup?.showAsDropDown(requireView().findViewById<RelativeLayout>(R.id.containerIdentity), 0, 0, Gravity.END);
                analytics.logScreen("Page.Identities", requireActivity(), bundleOf());
            }
        } else {
            popup!!.dismiss();
            popup = null;
        }
    }

    // Screens answer either with this function or with one of the properties below.
    @JvmName("containerClickableOf") open fun isContainerClickable(): Boolean = isContainerClickable
    /**
     * By default, isContainerClickable() returns this property and this property returns
     * containerClickable (false); overriding any one of them changes the result.
     */
    @get:JvmName("containerClickableValue") open val isContainerClickable: Boolean get() = containerClickable
    open val containerClickable = false

    /**
     * True unless a screen overrides it; onViewCreated passes the result to the action bar's up
     * button.
     */
    open fun isHomeUpEnabled(): Boolean {
        return true;
    }

    /**
     * If no contract has been set yet, reading the lateinit field throws, the catch prints it, and
     * the bundle is returned without "om".
     */
    override fun getDefaultArguments(): Bundle {
        val bundle = super.getDefaultArguments();
        try {
            bundle.putString("om", contract.contractId);
        } catch (e: Exception) {
            println(e.toString() + e.stackTrace);
        }
        return bundle;
    }

    override fun trackScreen(bundle: Bundle) {
        try {
            // Same guard as in getDefaultArguments: without a contract the screen is still
            // tracked, just without "om".
            bundle.putString("om", contract.contractId);
        } catch (e: Exception) {
            println(e.toString() + e.stackTrace);
        }
        super.trackScreen(bundle);
    }

    /**
     * Called from the observer each time a non-null contract arrives, after `contract` has been
     * updated.
     */
    abstract fun updateContent();
}
