/*
 * Fills one dashboard card from a Contract: the status text and its color, which button rows and
 * billing or sensor panels appear, and where each tap navigates. The holder must get its
 * AccountGroup through withIdentity before bind runs, because bind reads identity first. bind
 * works out how many days old a chosen meter reading is, and that number decides both the sensor
 * warning and whether the billing balance is shown. Every tap goes through openFragment, which
 * stores the contract in the activity's view model and then navigates with the card layout passed
 * along for the transition.
 */
package dashboard.holder

import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.consumption.AccountGroup
import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import app.helpers.isDarkTheme
import app.helpers.setClickAction
import app.helpers.setDrawableLeft
import app.helpers.setImageTint
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.SensorMixSet
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.billing.DepositsFragment
import cz.mitabex.innosvet.fragment.billing.DunsFragment
import cz.mitabex.innosvet.fragment.billing.InvoicesFragment
import cz.mitabex.innosvet.fragment.consumption.ConsumptionFragment
import cz.mitabex.innosvet.fragment.contract.CommodityContractFragment
import cz.mitabex.innosvet.fragment.contract.ContractInActivationDetailFragment
import cz.mitabex.innosvet.fragment.costs.CostsFragment
import kotlin.math.abs

/**
 * Each view is looked up once at construction. bind resets and reassigns their visibility on every
 * call, because a recycled holder keeps whatever the previous contract set.
 */
class ContractViewHolder constructor(view: View) : BaseViewHolder<Contract>(view) {
    private val txtTitle: TextView = itemView.findViewById(ViewIds.txtTitle)
    private val txtAddress: TextView = itemView.findViewById(ViewIds.txtAddress)
    private val btnConsumption: Button = itemView.findViewById(ViewIds.btnConsumption)
    private val btnBilling: Button = itemView.findViewById(ViewIds.btnBilling)
    private val btnPrepaid: Button = itemView.findViewById(ViewIds.btnPrepaid)
    private val btnReminder: Button = itemView.findViewById(ViewIds.btnReminder)
    private val btnCosts: Button = itemView.findViewById(ViewIds.btnCosts)

    private val billingContainer: LinearLayout = itemView.findViewById(ViewIds.billingContainer)
    private val txtStatus: TextView = itemView.findViewById(ViewIds.txtStatus)
    private val txtStatusDate: TextView = itemView.findViewById(ViewIds.txtStatusDate)
    private val txtBillingAmount: TextView = itemView.findViewById(ViewIds.txtBillingAmount)
    private val txtBillingValue: TextView = itemView.findViewById(ViewIds.txtBillingValue)
    private val billingProgress: ProgressBar = itemView.findViewById(ViewIds.billingProgress)
    private val txtSensor: TextView = itemView.findViewById(ViewIds.txtSensor)
    private val imgSensor: ImageView = itemView.findViewById(ViewIds.imgSensor)

    private val contractLayout: RelativeLayout = itemView.findViewById(ViewIds.contractLayout)
    private val bottomButtons: LinearLayout = itemView.findViewById(ViewIds.bottomButtons)
    private val topButtons: LinearLayout = itemView.findViewById(ViewIds.topButtons)
    private val divider: View = itemView.findViewById(ViewIds.divider)
    private val divider2: View = itemView.findViewById(ViewIds.divider2)

    private val imgLogo: ImageView = itemView.findViewById(ViewIds.logo)
    private var imgArrow: ImageView = itemView.findViewById(ViewIds.imgArrow)

    /**
     * Set by withIdentity. Reading it in bind before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var identity: AccountGroup

    /**
     * Throws NullPointerException if XMAHN, X_BBP_FAEL, X_BILL_FAEL or SENZOR_ACTIVE is null. When
     * both consumption and sensorMixSet are present, it also throws if consumption.BetwrtTotal is
     * null.
     */
    override fun bind(contract: Contract) {
        val res = itemView.resources
        txtTitle.text = contract.getTitle()
        txtAddress.text = contract.ADDRESS
        txtStatus.text = contract.STATUS_TEXT
        // These are made visible again here because the status branches below only ever hide them.
        // Without this reset, a card reused after a V, Q, R or D contract would stay collapsed.
        topButtons.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        divider2.visibility = View.VISIBLE
        imgArrow.visibility = View.VISIBLE


        // Only status "A" keeps this identity-based value. V, Q, R and D force it to false, and
        // any other status forces it to true whatever the identity.
        var showBottomButtons = !identity.isTypeThree()

        when (contract.STATUS) {
            "A" -> {
                txtStatus.setTextColor(res.getColor(R.color.colorGreen))
            }
            "V" -> {
                txtStatus.setTextColor(res.getColor(R.color.blueLight))
                topButtons.visibility = View.GONE
                divider.visibility = View.GONE
                divider2.visibility = View.GONE
                showBottomButtons = false
            }
            "Q" -> {
                txtStatus.setTextColor(res.getColor(R.color.red))
                topButtons.visibility = View.GONE
                divider.visibility = View.GONE
                divider2.visibility = View.GONE
                showBottomButtons = false
            }
            "R" -> {
                txtStatus.setTextColor(res.getColor(R.color.red))
                topButtons.visibility = View.GONE
                divider.visibility = View.GONE
                divider2.visibility = View.GONE
                showBottomButtons = false
            }
            "D" ->
            {
                txtStatus.setTextColor(res.getColor(R.color.red))
                topButtons.visibility = View.GONE
                divider.visibility = View.GONE
                divider2.visibility = View.GONE
                showBottomButtons = false
            }
            else -> {
                // Statuses not listed above show the bottom row even for identities where
                // isTypeThree is true.
                txtStatus.setTextColor(res.getColor(R.color.colorAccent))
                showBottomButtons = true
            }
        }


        // A contract with XMAHN set swaps both the billing and prepaid buttons for the reminder
        // button. Otherwise prepaid is hidden only for status D.
        if (contract.XMAHN!!) { //REMINDER
            btnPrepaid.visibility = View.GONE
            btnBilling.visibility = View.GONE
            btnReminder.visibility = View.VISIBLE
        } else {
            if (contract.STATUS == "D") {
                btnPrepaid.visibility = View.GONE
            } else {
                btnPrepaid.visibility = View.VISIBLE
            }
            btnBilling.visibility = View.VISIBLE
            btnReminder.visibility = View.GONE
        }


        //PREPAID PROBLEM
        if (contract.X_BBP_FAEL!!) {
            btnPrepaid.setDrawableLeft(R.drawable.ic_not_ok)
        } else {
            btnPrepaid.setDrawableLeft(R.drawable.ic_ok)
        }


        //BILLING PROBLEM
        if (contract.X_BILL_FAEL!!) {
            btnBilling.setDrawableLeft(R.drawable.ic_not_ok)
        } else {
            btnBilling.setDrawableLeft(R.drawable.ic_ok)
        }





        //SWITCH STATUS
        if (showBottomButtons) {
            // From here on, daysBetween (the age of the selected reading) drives both the sensor
            // panel and the billing panel. If no reading is found it stays 0, which counts as
            // fresh.
            bottomButtons.visibility = View.VISIBLE

            var daysBetween = 0

            // Both values must be present to compute anything. Otherwise the else branch shows a
            // progress bar or hides the billing area.
            if (contract.consumption != null && contract.sensorMixSet != null) {
                //CONSUMPTION
                var last = 0L
                try {
                    // Entries are sorted ascending by DATUM. With an active sensor the code uses
                    // the latest entry flagged isSensor; otherwise it uses the first entry, the
                    // one with the smallest DATUM. An empty list, or a list with no sensor entry,
                    // throws NoSuchElementException, which the catch below handles.
                    var setMix = if (contract.SENZOR_ACTIVE!!) contract.sensorMixSet!!.sortedWith(object : Comparator<SensorMixSet> {
                        override fun compare(a: SensorMixSet, b: SensorMixSet) = compareValues(a.DATUM, b.DATUM)
                    }).last { it.isSensor } else contract.sensorMixSet!!.sortedWith(object : Comparator<SensorMixSet> {
                        override fun compare(a: SensorMixSet, b: SensorMixSet) = compareValues(a.DATUM, b.DATUM)
                    }).first()

                    // parseMillis turns the chosen DATUM into epoch milliseconds, and daysBetween
                    // then measures from that instant to now.
                    last = DateUtils2.parseMillis(setMix.DATUM)

                    daysBetween = DateUtils2.daysBetween(last, System.currentTimeMillis()).toInt()

                    val dateFormat = ValueFormatter.formatLongDate(last)
                    txtStatusDate.text = res.getString(R.string.page_dashboard_status_date, daysBetween.toString(), dateFormat)
                } catch (e: Exception) {
                    // Any failure in the try, including a parse error, leaves daysBetween at 0.
                    // The sensor then shows as active and the balance branch below is taken.
                    txtStatusDate.text = "Není poslední odečet"
                }
                //SENSOR
                if (contract.SENZOR_ACTIVE!!) {
                    txtSensor.visibility = View.VISIBLE
                    imgSensor.visibility = View.VISIBLE
                    // For example, a reading 8 days old turns the sensor red with the error text,
                    // while a reading 7 days old still counts as active.
                    if (daysBetween > 7) {
                        txtSensor.setText(R.string.page_dashboard_sensor_error)
                        txtSensor.setTextColor(res.getColor(R.color.red))
                        imgSensor.imageTintList = ColorStateList.valueOf(res.getColor(R.color.red))
                    } else {
                        txtSensor.setText(R.string.page_dashboard_sensor_active)
                        txtSensor.setTextColor(res.getColor(R.color.colorGreen))
                        imgSensor.imageTintList = ColorStateList.valueOf(res.getColor(R.color.blueLight))
                    }
                } else {
                    txtSensor.visibility = View.GONE
                    imgSensor.visibility = View.GONE
                }


                // The progress bar is only for the case where data has not arrived yet; here it is
                // already present.
                billingProgress.visibility = View.GONE

                //BILLING

                val betwrtTotal = contract.consumption!!.BetwrtTotal!!.toFloat()

                // From 14 days on, the balance is replaced by a fixed message, with an extra line
                // added when no sensor is active. For example, 10 days shows the amount and 14
                // days does not.
                if (daysBetween >= 14) {
                    billingContainer.visibility = View.VISIBLE
                    var balanceString = res.getString(R.string.page_billing_nno_overpay)

                    if (!contract.SENZOR_ACTIVE!!) {
                        balanceString += "\n" + res.getString(R.string.page_billing_add_state) + "\n"
                    }

                    txtBillingAmount.text = balanceString
                    txtBillingValue.visibility = View.GONE
                } else {
                    txtBillingValue.visibility = View.VISIBLE

                    // A zero total hides the container with INVISIBLE, so the card keeps its
                    // height.
                    if (betwrtTotal == 0f) {
                        billingContainer.visibility = View.INVISIBLE
                        //nic nemá
                    } else if (betwrtTotal < 0) {
                        // A negative total is shown as an overpayment and a positive one as an
                        // unpaid balance; both messages quote the Endabrpe date.
                        billingContainer.visibility = View.VISIBLE
                        //přeplatek
                        txtBillingAmount.text = res.getString(R.string.page_dashboard_overpayment,
                                ValueFormatter.formatLongDate(DateUtils2.parseMillis(contract.consumption!!.Endabrpe)))
                    } else {
                        billingContainer.visibility = View.VISIBLE
                        //nedoplatek
                        txtBillingAmount.text = res.getString(R.string.page_dashboard_unpaid_balance,
                                ValueFormatter.formatLongDate(DateUtils2.parseMillis(contract.consumption!!.Endabrpe)))
                    }


                    // The sign is dropped because the text above already says which way the
                    // balance goes. For example, -350.5 gives the overpayment text, with 350.5
                    // formatted and the currency suffix added.
                    txtBillingValue.text = ValueFormatter.formatAmount(abs(betwrtTotal), true) + " Kč"
                }


            } else {
                // Only an explicit true hides the area. False or null counts as still loading and
                // shows the progress bar.
                if (contract.hasBillingError == true) {
                    billingContainer.visibility = View.GONE
                    billingProgress.visibility = View.GONE
                } else { //není billing
                    billingContainer.visibility = View.INVISIBLE
                    billingProgress.visibility = View.VISIBLE
                }

                if (contract.SENZOR_ACTIVE!!) {
                    // INVISIBLE keeps room for the sensor row while data loads, whereas GONE
                    // removes it for contracts without a sensor.
                    txtSensor.visibility = View.INVISIBLE
                    imgSensor.visibility = View.INVISIBLE
                } else {
                    txtSensor.visibility = View.GONE
                    imgSensor.visibility = View.GONE
                }
            }
        } else {
            // Reached for V, Q, R and D, and for status A when isTypeThree is true; every lower
            // panel is collapsed.
            billingContainer.visibility = View.GONE
            billingProgress.visibility = View.GONE
            txtSensor.visibility = View.GONE
            imgSensor.visibility = View.GONE
            bottomButtons.visibility = View.GONE
        }

        //GAS - Lightblue | OTHER - Violetlight
        if (contract.isGas()) {
            txtTitle.setTextColor(res.getColor(R.color.blueLight))
            btnConsumption.setBackgroundColor(res.getColor(R.color.blueLight))
        } else {
            txtTitle.setTextColor(txtTitle.resources.getColor(R.color.violetLight))
            btnConsumption.setBackgroundColor(res.getColor(R.color.violetLight))
        }

        //ACTIONS
        if (contract.STATUS == "V" || contract.STATUS == "R" || contract.STATUS == "Q") {
            // Contracts in V, R or Q open the activation detail when the card is tapped. The
            // billing and prepaid listeners are set only for other statuses.
            itemView.setClickAction {
                openFragment(ContractInActivationDetailFragment(), contract)
            }
        } else {
            btnBilling.setClickAction {
                openFragment(InvoicesFragment(), contract)
            }
            btnPrepaid.setClickAction {
                openFragment(DepositsFragment(), contract)
            }
            itemView.setClickAction {
                openFragment(CommodityContractFragment(), contract)
            }
        }

        // The tint is applied only in dark theme; nothing is set here for the light theme.
        if (isDarkTheme(itemView.context)) {
            imgLogo.setImageTint(R.color.white)
        }

        // These three listeners are set for every status.
        btnConsumption.setClickAction {
            openFragment(ConsumptionFragment(), contract)
        }

        btnReminder.setClickAction {
            openFragment(DunsFragment(), contract)
        }

        btnCosts.setClickAction {
            openFragment(CostsFragment(), contract)
        }
    }

    fun openFragment(fragment: BaseFragment, contract: Contract) {
        // The item view's context must be MainActivity; any other context throws
        // ClassCastException.
        val activity = itemView.context as MainActivity
        // The contract is stored before navigating so the new fragment can read the selected
        // contract from the shared view model.
        activity.viewModel.selectedContract.value = contract
        // The same layout is passed to navigate below, and this name identifies it for the
        // transition.
        contractLayout.transitionName = "contract"
        activity.navigate(fragment, null, true, contractLayout)
    }

    /**
     * Returns this, so creating the holder and assigning its identity can be chained in one
     * expression. It must run before bind.
     */
    fun withIdentity(identity: AccountGroup): ContractViewHolder {
        this.identity = identity
        return this
    }
}
