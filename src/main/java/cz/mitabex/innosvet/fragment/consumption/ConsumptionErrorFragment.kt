/*
 * Shows an error screen for adding a consumption reading. The screen displays the code passed in
 * its arguments and offers two actions: going back, or retrying on the add-consumption screen. The
 * view model, title and content updates are fixed or do nothing, so the screen holds no state of
 * its own.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_comsumption_error.*
import app.viewmodel.BillingViewModel

class ConsumptionErrorFragment : BaseContractViewModelFragment<BillingViewModel>() {

    override val layoutResId: Int = R.layout.fragment_comsumption_error
    override fun updateContent() = Unit
    override val isContainerClickable = false
    @StringRes
    override var titleResId = R.string.page_add_consumtion_add_consuption
    override fun initViewModelState() = Unit

    override fun createViewModel() = BillingViewModel()
    override fun initViews() {

        main_navigation_back.setClickAction {
            mainActivity?.onBackPressed()
        }

        // Retry opens the add-consumption screen by its simple class name; the tap does nothing
        // while navigator is null.
        retry.setClickAction {
            navigator?.navigateBackTo(AddConsumptionFragment::class.java.simpleName)
        }


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This line throws when the fragment has no arguments. Callers must pass the code as a
        // string under ParamKey.VALUE; if that key is missing, the text is set to null.
        text_code.text = arguments!!.getString(ParamKey.VALUE.name)

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
