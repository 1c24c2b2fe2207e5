/*
 * Shows the confirmation after a reading is saved. Both buttons and the back press return to the
 * screen named by the TARGET argument. Each time the view is created, it clears the shared view
 * model caches and records a launch under the name ConsumptionAdded. The fragment keeps no view
 * model state and has no content to update.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.viewmodel.BillingViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey as Args
import cz.mitabex.innosvet.R.id as ViewIds
import app.helpers.AppRater
import app.helpers.setClickAction

/**
 * Simple page as confirmation of readings is saved on server
 */
class ConsumptionAddedFragment : BaseContractViewModelFragment<BillingViewModel>() {

    override val isContainerClickable: Boolean
        get() = false

    override fun initViews() {
         requireView().findViewById<Button>(ViewIds.btnDone).setClickAction {
             handleBackPress()
         }
        requireView().findViewById<Button>(ViewIds.btnClose).setClickAction {
            handleBackPress()
        }
    }

    /**
     * TARGET is read only when a navigator exists, and it must be present then or the !! throws.
     * The method returns true in every case, so back counts as handled even when there is no
     * navigator.
     */
    override fun handleBackPress(): Boolean {
        navigator?.let {
            val target = arguments!!.getString(Args.TARGET.name)!!
            it.navigateBackTo(target)
        }
        return true
    }

    override fun initViewModelState() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appViewModel?.clearCaches()
        AppRater.trackLaunch(activity, "ConsumptionAdded")
    }

    override fun createViewModel(): BillingViewModel {
        return BillingViewModel()
    }

    override fun updateContent() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val layoutResId: Int
        get() = R.layout.fragment_comsumption_added

    override val titleResId: Int
        get() = R.string.page_add_consumtion_add_consuption
}
