/*
 * Binds a dashboard cross-sell card for either gas or electricity, choosing the texts, button
 * color, button tag and click action from item.isGas. A click runs requestCallback. With a
 * selected commodity contract it posts a call-me-back request through the activity's view model
 * and observes the returned LiveData; without one it opens a product page. A CountDownButton wraps
 * the action button: bind creates it, onAttach restores it from the activity's dataStore under the
 * button's tag, and onDestroy stops it, so bind has to run before both.
 */
package dashboard.holder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.helpers.setClickAction
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.R.id as ViewIds
import app.widgets.CountDownButton

class AdViewHolder(view: View) : BaseViewHolder<DashboardAdItem>(view) {
    private val tvTitle1: TextView = view.findViewById(ViewIds.txtAdText)
    private val tvTitle2: TextView = view.findViewById(ViewIds.txtAdTitle)
    private val btnAd: Button = view.findViewById(ViewIds.btnAction)
    private lateinit var countDownButton: CountDownButton

    override fun bind(item: DashboardAdItem) {
        val resources = itemView.resources
        // Both branches set the same body text. Only the title, tag, request strings and color
        // differ, and the tag later keys the countdown state in onAttach.
        if (item.isGas) {
            btnAd.tag = "Button.DashboardWantGas"
            btnAd.setClickAction {
                requestCallback("CMBAPPZP", "X-sell plyn", true)
            }
            tvTitle1.text = resources.getString(R.string.page_dashboard_ad_text3)
            tvTitle2.text = resources.getString(R.string.page_dashboard_ad_title1)
            btnAd.setBackgroundColor(btnAd.resources.getColor(R.color.blueLight))
        } else {
            btnAd.tag = "Button.DashboardWantElectricity"
            btnAd.setClickAction {
                requestCallback("CMBAPPEE", "X-sell elektřina", false)
            }
            tvTitle1.text = resources.getString(R.string.page_dashboard_ad_text3)
            tvTitle2.text = resources.getString(R.string.page_dashboard_ad_title2)
            btnAd.setBackgroundColor(btnAd.resources.getColor(R.color.violetLight))
        }
        // The context is cast directly, so the holder only works inside MainActivity; any other
        // context throws ClassCastException.
        val activity = itemView.context as MainActivity
        // If the identity is null or not of type two, the button keeps the text from the layout.
        if (activity.viewModel.selectedIdentity.value?.isTypeTwo == true) {
            btnAd.text = activity.getString(R.string.common_button_callMeBack)
        }
        // A parameter value of "0" hides the button for the matching commodity. When appParameters
        // is null, nothing is hidden.
        activity.viewModel.appParameters?.run {
            if (!item.isGas && "0" == cmb_com_dash_ee) {
                btnAd.visibility = View.GONE
            }
            if (item.isGas && "0" == cmb_com_dash_zp) {
                btnAd.visibility = View.GONE
            }
        }
        // This is the same color the branch above chose; it is handed to CountDownButton together
        // with the button.
        val color = if (item.isGas) btnAd.resources.getColor(R.color.blueLight) else btnAd.resources.getColor(R.color.violetLight)
        // Rebuilt on every bind, so onAttach and onDestroy must only run after bind, or the
        // lateinit access throws.
        countDownButton = CountDownButton(btnAd, color)
    }

    fun onAttach() {
        println("###Attached empty commodity")
        val activity = itemView.context as MainActivity
        // Reads the tag set in bind.
        countDownButton.restore(btnAd.tag as String, activity.dataStore)
    }

    fun onDestroy() {
        println("###Destroy empty commodity")
        countDownButton.stop()
    }

    /**
     * Opens the URL in an external app as a new task. If no activity can handle the intent, the
     * exception is caught and nothing happens.
     */
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            itemView.context.startActivity(intent)
        } catch (td: ActivityNotFoundException) {
            //no browser - no problem
        }
    }

    /**
     * Picks one of two fixed product pages by isGas.
     */
    private fun openOptimalPage(title: String, isGas: Boolean) {
        if (isGas) {
            openUrl("https://www.utility.example/plyn/optimal/")
        } else {
            openUrl("https://www.utility.example/elektrina/optimal/")
        }
    }

    /**
     * title carries the code string passed from bind and description the label sent with the
     * request; isGas only matters for the fallback page.
     */
    fun requestCallback(title: String, description: String, isGas: Boolean) {
        val activity = itemView.context as MainActivity
        // The selected commodity contract decides the path: with one the request is posted,
        // without one a product page opens instead.
        val contractId = activity.viewModel.commodityContract?.contractId
        if (contractId != null) {
            val mpn = activity.viewModel.commodityContract?.PARTNER_ID
            // value cached for the contract, otherwise a fixed default
            val divisionId = if (activity.eans.containsKey(contractId))
                activity.eans[contractId]!!
            else "111111111111111111"
            // If postCallMeBack returns null, nothing is observed and the user gets no feedback.
            // Each click adds another observer tied to the activity's lifecycle.
            val liveData = activity.viewModel.postCallMeBack("CMB innosvět aplikace", description, mpn, title, divisionId)
                liveData?.observe(activity) { uploadResponse ->
                    if (uploadResponse.isLoading) {
                        activity.showProgress()
                    } else if (uploadResponse.isSuccess) {
                        activity.hideProgress()
                        activity.showMessage(activity.getString(R.string.common_callMeBack_success))
                        countDownButton.disable()
                        countDownButton.startCountDown()
                    } else if (uploadResponse.isError) {
                        activity.hideProgress()
                        activity.showError(uploadResponse.exception)
                    }
                }
        } else {
            // no commodity contract: open the product page instead
            openOptimalPage(title, isGas)
        }
    }


}
