/*
 * Lists the standard and type-one account groups that the navigation host already holds, using an
 * AccountsAdapter with this fragment as its listener. Tapping an item opens AccountDetailFragment
 * with that group under ParamKey.ITEM. The add action records an analytics event and opens
 * AddAccountFragment.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AccountsAdapter
import app.adapters.ItemListAdapter
import app.consumption.AccountGroup
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey

class AccountsFragment : BaseFragment(), ItemListAdapter.Listener<AccountGroup> {
    override val layoutResId: Int
        get() = R.layout.fragment_recyclerview
    override val titleResId: Int
        get() = R.string.page_account_list_screenTitle

    override fun initViews() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Requires the host and its identities to be present. A group is kept if either isStandard
        // or isTypeOne is true.
        val accounts = navigationHost?.identities!!.filter { it.isStandard || it.isTypeOne }

        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rv.adapter = AccountsAdapter(accounts, this)
        // The list is built at once from data already in memory, so any progress indicator left
        // from earlier is hidden here.
        hideProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(it: AccountGroup, view: View) {
        openFragment(AccountDetailFragment(), bundleOf(ParamKey.ITEM.name to it), view)
    }

    override fun onAddClick(view: View) {
        analytics.trackEvent("Button.AccountManagementAddAccount")
        openFragmentSharedElement(AddAccountFragment(), this.view)
    }
}
