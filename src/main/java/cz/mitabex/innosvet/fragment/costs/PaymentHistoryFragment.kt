/*
 * Lists the contract's payment history, newest first, with one inflated row per entry after
 * loading it through the view model. updateContent observes the request and toggles the progress
 * indicator, and fillData rebuilds the list from scratch on each success. A floating header
 * appears once the page is scrolled past the regular header.
 */
package cz.mitabex.innosvet.fragment.costs

import android.os.Bundle
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.HistoryResponse
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import app.helpers.ValueFormatter
import app.helpers.formatSignedAmount
import kotlinx.android.synthetic.main.fragment_payment_history.*
import kotlinx.android.synthetic.main.part_history_row.view.*
import repository.Resource
import app.viewmodel.ContractViewModel

class PaymentHistoryFragment : BaseContractViewModelFragment<ContractViewModel>() {

    /**
     * Old rows are removed first, so a repeated success does not duplicate entries.
     */
    private fun fillData(list: List<HistoryResponse.History>) {
        historyContainer.removeAllViews()
        val sorted = list.sortedByDescending { it.dateLong }
        sorted.forEach { item ->
            val row = layoutInflater.inflate(R.layout.part_history_row, null)
            row.txtHistoryDate.text =
                ValueFormatter.formatLongDate(item.dateLong)
            row.txtHistoryConsumption.text = item.VERBR_TOT
            // Positive amounts go to the positive field and all others to the negative one, so an
            // amount of 0 lands in the negative field.
            if (item.BETRW_TOT!!.toFloat() > 0) {
                row.txtHistoryAmountPositive.text = item.BETRW_TOT!!.formatSignedAmount()
            } else {
                row.txtHistoryAmountNegative.text = item.BETRW_TOT!!.formatSignedAmount()
            }
            historyContainer.addView(row)
        }
    }

    override val layoutResId: Int = R.layout.fragment_payment_history
    override val titleResId: Int = R.string.page_payment_history_title
    override val isContainerClickable: Boolean = true

    override fun initViews() {
    }

    override fun initObservers() {
    }

    override fun updateContent() {
        viewModel.getHistory(contract.contractId)
            .observe(viewLifecycleOwner, Observer<Resource<HistoryResponse?>> {
                if (it.isLoading) {
                    showProgress()
                } else if (it.isSuccess) {
                    hideProgress()
                    fillData(it.data!!.getResults()!!)
                } else {
                    hideProgress()
                    reportError(it.exception)
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the floating header once scrollY reaches the header height; with a 200 px header
        // it appears at 200 and hides again at 199.
        scrollView!!.setOnScrollChangeListener { _: NestedScrollView, _: Int,
                                                 scrollY: Int, _: Int, _: Int ->
            floatingHeader!!.visibility =
                if (scrollY >= header.height) View.VISIBLE else
                    View.GONE
        }
    }

    override fun createViewModel() = ContractViewModel()

}
