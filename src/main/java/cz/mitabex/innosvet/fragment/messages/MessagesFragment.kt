/*
 * Lists the messages from the navigation host's shared data response in a RecyclerView, newest
 * first, and opens MessageDetailFragment when one is tapped. setObservers subscribes with
 * viewLifecycleOwner, so updates stop when the view is destroyed. A loading state shows progress,
 * and a success filters messages by the host's contracts and by whether the selected identity is
 * standard. Any other state reports the exception.
 */
package cz.mitabex.innosvet.fragment.messages

import app.adapters.ItemListAdapter
import app.adapters.MessageAdapter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Message
import cz.mitabex.innosvet.fragment.IRootFragment
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.viewmodel.BaseViewModel

class MessagesFragment : BaseViewModelFragment<BaseViewModel>(), ItemListAdapter.Listener<Message>, IRootFragment {

	override fun getLayoutResId(): Int = R.layout.fragment_recyclerview

	override fun getTitleResId(): Int = R.string.page_messages_title

	override fun createViewModel(): BaseViewModel = BaseViewModel()

	override fun setListeners() {

	}

	override fun setObservers() {
		// Progress is shown before the first emission arrives, so the list is never blank without
		// an indicator.
		showProgress()

		navigationHost?.getDataResponse()?.observe(viewLifecycleOwner, Observer {
			when {
				it.isLoading -> showProgress()
				it.isSuccess -> {
					// The body, the selected identity and its value must all be non-null. When
					// getValidMessages returns null, the existing adapter is cleared instead of
					// being replaced.
					it.data!!.body!!
						.getValidMessages(navigationHost!!.contracts.orEmpty(), navigationHost!!.selectedIdentity!!.value!!.isStandard)
						?.let { messages ->
							requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
								// compareValues(rhs, lhs) reverses the natural order, so a message
								// valid from a later date sorts first. Because compareValues ranks
								// null lowest, messages with a null validFrom end up last.
								adapter = MessageAdapter(messages.sortedWith(Comparator { lhs, rhs -> compareValues(rhs.validFrom, lhs.validFrom) }), this@MessagesFragment)

								if (messages.isEmpty()) {
									// Only the text of the empty label is set here; its visibility
									// is not changed in this code.
									requireView().findViewById<TextView>(R.id.txtEmpty).text = getString(R.string.page_messages_empty)
								}
							}
						}
						?: requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
							if (adapter != null) {
								(adapter as MessageAdapter).clear()
							}
						}
					hideProgress()
				}
				else -> {
					hideProgress()
					reportError(it.exception)
				}
			}
		})
	}

	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
	}

	override fun onItemClick(item: Message, view: View) {
		// The Message goes under ParamKey.DATA, where MessageDetailFragment reads it. The tapped
		// view is passed for the transition.
		openFragment(MessageDetailFragment(), bundleOf(ParamKey.DATA.name to item), view)
	}

	override fun onAddClick(view: View) {}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
