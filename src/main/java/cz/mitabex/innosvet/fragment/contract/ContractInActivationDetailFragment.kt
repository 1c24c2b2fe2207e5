/*
 * Shows how far a contract's activation has progressed. When the view model state is initialised,
 * the fragment shows a progress indicator and asks the navigation host for the contract set of
 * either the selected contract or the first commodity contract. It then observes the result: a
 * success fills in the start date and a seven-row step list, and an error is reported. Both
 * outcomes reveal the content container. Views are found through a lazily built id-to-view cache,
 * which is emptied in onDestroyView.
 */
package cz.mitabex.innosvet.fragment.contract

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.helpers.formatDateOrEmpty
import app.viewmodel.ContractViewModel
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ContractsSet
import cz.mitabex.innosvet.api.Response.ContractsSetResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import repository.Resource
import java.util.HashMap

class ContractInActivationDetailFragment : BaseContractViewModelFragment<ContractViewModel>() {

    override fun isContainerClickable(): Boolean {
        return false
    }

    override fun initViews() {
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    override fun initViewModelState() {
        showProgress()
        // Only the success and error states are handled here; the progress shown above stays until one arrives.
        navigationHost?.getContractSet(findCommodityContract())?.observe(viewLifecycleOwner, object : Observer<Resource<ContractsSetResponse?>> {
            override fun onChanged(res: Resource<ContractsSetResponse?>) {
                when {
                    res.isSuccess -> {
                        showContent()
                        showContractStatus(res.data?.getData()!!)
                    }
                    res.isError -> {
                        showContent()
                        reportError(res.exception)
                    }
                }
            }
        })
    }

    fun showContent() {
        (getCachedView(R.id.contentContainer) as LinearLayout).visibility = View.VISIBLE
        hideProgress()
    }

    /**
     * Renders step rows by inflating them into statusContainer. For example, a status id of 4
     * gives steps 1–3 in the done layout with their fixed texts, step 4 in the current layout with
     * the server's STATUS_TEXT and the number 4, and steps 5–7 in the future layout with their
     * numbers.
     */
    fun showContractStatus(data: ContractsSet) {
        (getCachedView(R.id.statusStart) as TextView).text = data.CONTSTART.formatDateOrEmpty()
        val steps = arrayOf(
            getString(R.string.page_contract_activation_step_1),
            getString(R.string.page_contract_activation_step_2),
            getString(R.string.page_contract_activation_step_3),
            getString(R.string.page_contract_activation_step_4),
            getString(R.string.page_contract_activation_step_5),
            getString(R.string.page_contract_activation_step_6),
            getString(R.string.page_contract_activation_step_7)
        )
        // Only the first status entry is used; with no entries, all seven steps take the upcoming
        // layout.
        val status = data.ZContractStatusSet!!.results!!.firstOrNull()
        // Step matching the status id is shown as current, lower steps as done, the rest as upcoming
        for (i in 1..7) {
            var view: View
            if (status != null && status.STATUS_ID!!.toInt() == i) {
                view = layoutInflater.inflate(R.layout.part_contract_status_current, (getCachedView(R.id.statusContainer) as LinearLayout), false)
                (view.findViewById(R.id.statusCurrentText) as TextView).text = status.STATUS_TEXT
                (view.findViewById(R.id.statusCurrentNumber) as TextView).text = i.toString()
            } else if (status != null && status.STATUS_ID!!.toInt() >= i) {
                view = layoutInflater.inflate(R.layout.part_contract_status, (getCachedView(R.id.statusContainer) as LinearLayout), false)
                (view.findViewById(R.id.statusText) as TextView).text = steps[i - 1]
            } else {
                view = layoutInflater.inflate(R.layout.part_contract_status_future, (getCachedView(R.id.statusContainer) as LinearLayout), false)
                (view.findViewById(R.id.statusFutureText) as TextView).text = steps[i - 1]
                (view.findViewById(R.id.statusFutureNumber) as TextView).text = i.toString()
            }
            (getCachedView(R.id.statusContainer) as LinearLayout).addView(view)
        }
    }

    /**
     * Prefers the contract already selected in the navigation host, otherwise the first contract
     * whose isCommodity is true; first throws NoSuchElementException when no contract matches.
     */
    fun findCommodityContract(): Contract {
        return navigationHost?.selectedContract?.value ?: navigationHost?.getContracts()?.first { contract -> contract.isCommodity() }!!
    }

    private var viewCache: java.util.HashMap<Int, View?>? = null

    /**
     * Looks a view up by id once per view lifetime and serves later calls from the map. Before the
     * fragment has a root view it returns null without caching, and a null lookup result is
     * retried on the next call.
     */
    override fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun updateContent() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache so views from the destroyed hierarchy are not handed out after the view
        // is recreated.
        clearViewCache()
    }

    override fun getLayoutResId() = R.layout.fragment_contract_in_activation

    override fun getTitleResId() = R.string.page_contract_detail_title
}
