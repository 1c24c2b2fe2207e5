/*
 * Shows which identities hold a currently valid type "I" Elko entry, so the user picks one before
 * account deletion goes on. onViewCreated calls refresh, which observes the host's elkoSet. Each
 * successful emission is filtered and then leads to one of three outcomes: go back, single-account
 * mode or a selectable list. showList builds one row per matching identity. A row click stores
 * that identity as the host's selectedIdentity, loads its contracts, keeps only the visible ones,
 * sets demoMode and opens ElkoFragment. The Next and Refresh buttons wired in setListeners are
 * shown or hidden by showList.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ElkoSetResponse
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.elko.ElkoFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.parseTimestamp
import app.helpers.setClickAction
import app.consumption.AccountGroup

class DeleteAccountAlertFragment : BaseFragment() {
    /**
     * If navigationHost or the selected identity is null, nothing is observed and the layout stays
     * as inflated. The observer is bound to viewLifecycleOwner, so every later elkoSet emission
     * re-renders this screen while the view lives.
     */
    private fun refresh() {
        // check navigationHost availability
        navigationHost?.let { nh ->
            // check selected identity is still available
            nh.selectedIdentity?.value?.let { identity ->
                // check Elko service status
                navigationHost?.elkoSet?.observe(viewLifecycleOwner, Observer {
                    when {
                        it.isLoading -> {
                            requireView().findViewById<ScrollView>(R.id.container).visibility = View.GONE
                            showProgress()
                        }
                        it.isError -> {
                            hideProgress()
                            reportError(it.exception)
                        }
                        it.isSuccess -> {
                            requireView().findViewById<ScrollView>(R.id.container).visibility = View.VISIBLE
                            hideProgress()

                            // type "I" entries valid at the current time
                            val accounts = it.data!!.getResults()!!.filter {
                                // The null checks come first, so the short-circuiting && keeps the
                                // !! parses off missing dates. Both comparisons are strict: an
                                // entry valid from yesterday to tomorrow passes, but one whose
                                // ValidDateTo equals the current millisecond does not.
                                it.ElkoType == "I" && it.ValidDateFrom != null && it.ValidDateTo != null && it.ValidDateFrom!!.parseTimestamp() < System.currentTimeMillis() && it.ValidDateTo!!.parseTimestamp() > System.currentTimeMillis()
                            }

                            // With no valid entry left, the screen closes itself through back
                            // navigation.
                            if (accounts.isEmpty()) {
                                popBack()
                            } else if (accounts.size == 1 && identity.containsAccount(accounts[0].Partner)) {
                                // only one, skip selection
                                showList(accounts, true)
                            } else {
                                // Reached with two or more entries, or with one entry whose
                                // Partner is not in the selected identity.
                                showList(accounts, false)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Does nothing when the fragment is detached and activity is null.
     */
    private fun popBack(){
        activity?.onBackPressed()
    }

    /**
     * Handle clicked on dynamic account item
     * @param    account AccountGroup
     * @param    button View
     */
    private fun selectAccount(account: AccountGroup, button: View) {
        // The clicked row view is passed on as the shared element for the ElkoFragment transition.
        mainActivity?.markHomeSelectionPending()

        // update selected identity
        navigationHost?.selectedIdentity?.value = account
        showProgress()

        navigationHost?.getContracts(account)?.observe(viewLifecycleOwner, Observer {
            if (!it.isLoading) {
                showProgress()
            }
            if (it.isError) {
                hideProgress()
                reportError(it.exception)
            }
            if (it.isSuccess) {
                hideProgress()
                // get visible contracts
                navigationHost?.setContracts(it.data!!.filter { it.isVisible() })
                navigationHost?.demoMode = true
                openFragmentSharedElement(ElkoFragment(), button)
            }
        })
    }

    /**
     * Old rows are removed first, so repeated elkoSet emissions do not stack duplicate rows.
     */
    private fun showList(accounts: List<ElkoSetResponse.Elko>, singleAccount: Boolean) {
        (requireView().findViewById<LinearLayout>(R.id.elko_accountTab)).removeAllViews()

        // Single mode offers Next, which opens ElkoFragment directly. Multi mode offers Refresh,
        // which only navigates back.
        if (singleAccount) {
            requireView().findViewById<TextView>(R.id.textInfo).text = getString(R.string.page_deleteAccount_elko_singleAccountPart1)
            requireView().findViewById<Button>(R.id.btnNext).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnRefresh).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.textInfo).text = getString(R.string.page_deleteAccount_elko_moreAccountsPart1)
            requireView().findViewById<Button>(R.id.btnNext).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnRefresh).visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.txtMultiple).visibility = View.VISIBLE

        // identities holding any of the given partners, one per identity name
        val partners = mutableListOf<AccountGroup>()
        navigationHost?.identities?.forEach { identity ->
            for (account in accounts) {
                if (identity.containsAccount(account.Partner)) {
                    // Identities are deduplicated by identityName, not by object. Example: two
                    // entries whose partners both belong to identity "A" add "A" once, and a
                    // second identity that is also named "A" is skipped.
                    val countOfSameAccounts = partners.count { it.identityName == identity.identityName }

                    if (countOfSameAccounts == 0) {
                        partners.add(identity)
                    }
                }
            }
        }

        // generate accounts list
        partners.forEach { account ->
            val accountView = layoutInflater.inflate(R.layout.item_link, requireView().findViewById<ScrollView>(R.id.container), false)
            accountView.findViewById<TextView>(R.id.txtLine1).text = account.identityName
            requireView().findViewById<LinearLayout>(R.id.elko_accountTab).addView(accountView)

            // Each row captures its own AccountGroup, and the clicked view becomes the
            // transition's shared element.
            setClickAction(accountView) {
                selectAccount(account, it)
            }
        }
    }

    override fun setListeners() {
        // ITEM is set to "I", matching the type filtered in refresh, and demoMode is set before
        // the transition.
        setClickAction(requireView().findViewById<Button>(R.id.btnNext)) {
            navigationHost?.demoMode = true
            openFragmentTransition(ElkoFragment(), bundleOf(ParamKey.ITEM.name to "I"), false, requireView().findViewById<Button>(R.id.btnNext))
        }
        setClickAction(requireView().findViewById<Button>(R.id.btnRefresh)) {
            activity?.onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs after super so that requireView and viewLifecycleOwner are ready.
        refresh()
    }

    /**
     * Layout and title resources this fragment supplies by overriding BaseFragment members.
     */
    override val layoutResId = R.layout.fragment_delete_account_alert
    override val titleResId = R.string.page_deletingAccount
}
