/*
 * Shows a screen saying the sensor gave no reading for a date received in the arguments, with a
 * button that opens the contacts screen through a shared-element transition. The message is built
 * from a string resource, part of it wrapped in bold and its newlines turned into HTML breaks,
 * then rendered with Html.fromHtml. Views are cached by id, and the cache is emptied when the view
 * is destroyed.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.help.ContactsFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction
import app.viewmodel.ContractViewModel

class SensorDataMissingFragment : BaseContractViewModelFragment<ContractViewModel>() {

    override val containerClickable: Boolean
        get() = false

    override fun getLayoutResId(): Int {
        return R.layout.fragment_sensor_data_missing
    }

    override fun getTitleResId(): Int {
        return R.string.page_readingType_controlReading_button
    }

    override fun initViews() {
        (getCachedView(R.id.btnHelpCenter) as Button).setClickAction {
            openFragmentSharedElement(ContactsFragment(), it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // arguments!! throws if there are no arguments. The bold replacement only matches when the
        // formatted resource contains that exact phrase followed by a newline and the same date;
        // otherwise the text stays plain.
        val date = arguments!!.getString(ParamKey.DATA.name)
        // Render the missing-data sentence in bold and keep the line breaks in HTML
        val text = getString(R.string.page_addReadingSensor_noData, date)
                .replace(("bohužel neposkytl údaj k datu\n" + date), ("<b>bohužel neposkytl údaj k datu\n" + date + "</b>"))
                .replace("\n", "<br>")
        (getCachedView(R.id.tvDue) as TextView).text = Html.fromHtml(text)
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    /**
     * The view model hooks do nothing; the screen shows only the date from the arguments.
     */
    override fun initViewModelState() {

    }

    override fun updateContent() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private var viewCache: HashMap<Int, View>? = null

    override fun getCachedView(resId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var v = viewCache!![resId]
        if (v == null && view != null) {
            v = view!!.findViewById<View>(resId)
            viewCache!![resId] = v
        }
        return v
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }
}
