/*
 * Runs the first step of account deletion and picks a path by the selected identity's type. For
 * identities that are neither type one nor type two, observeAccountStatus checks elkoSet on view
 * creation. Any currently valid type "I" entry redirects straight to DeleteAccountAlertFragment.
 * Otherwise the info container is revealed. Pressing Next repeats that check: if entries exist it
 * opens the alert screen, if not it calls checkConditions. Type one and type two identities skip
 * the Elko check and go straight to checkConditions. checkConditions observes conditionsSet or
 * conditions and opens DeletedAccountFragment on success. elko_disagree just navigates back.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import app.helpers.parseTimestamp
import app.helpers.setClickAction

class DeleteAccountInfoFragment : BaseFragment() {

    /**
     * Runs only for identities that are neither type one nor type two. For those two types, or
     * with no selected identity, the container keeps its layout visibility.
     */
    private fun observeAccountStatus() {
        // check navigationHost availability
        val identity = navigationHost?.selectedIdentity?.value

        if (identity != null && !identity.isTypeOne() && !identity.isTypeTwo()) {
            // check Elko service status
            navigationHost?.elkoSet?.observe(viewLifecycleOwner, Observer {
                when {
                    it.isLoading -> {
                        requireView().findViewById<RelativeLayout>(R.id.container).visibility = View.GONE
                        showProgress()
                    }
                    it.isError -> {
                        hideProgress()
                        reportError(it.exception)
                    }
                    it.isSuccess -> {
                        // type "I" entries valid at the current time
                        val accounts = it.data!!.getResults()!!.filter {
                            it.ElkoType == "I" && it.ValidDateFrom != null && it.ValidDateTo != null && it.ValidDateFrom!!.parseTimestamp() < System.currentTimeMillis() && it.ValidDateTo!!.parseTimestamp() > System.currentTimeMillis()
                        }

                        // Only when no valid entry exists is the info content shown. Otherwise the
                        // user is forwarded without any action.
                        if (accounts.isEmpty()) {
                            requireView().findViewById<RelativeLayout>(R.id.container).visibility = View.VISIBLE
                            hideProgress()
                        } else {
                            hideProgress()
                            openFragmentConditional(DeleteAccountAlertFragment(), false, requireView().findViewById<Button>(R.id.btnNext))
                        }
                    }
                }
            })
        }
    }

    /**
     * Does nothing without a selected identity. Type one and type two identities wait on
     * conditionsSet, all others on conditions. Both branches open DeletedAccountFragment once
     * their data succeeds.
     */
    fun checkConditions() {
        // check navigationHost availability
        if(navigationHost?.selectedIdentity?.value != null){
            if (navigationHost?.selectedIdentity?.value!!.isTypeOne() || navigationHost?.selectedIdentity?.value!!.isTypeTwo()) {
                navigationHost?.conditionsSet?.observe(viewLifecycleOwner, Observer {
                    when {
                        it.isLoading -> {
                            showProgress()
                        }
                        it.isError -> {
                            hideProgress()
                            reportError(it.exception)
                        }
                        it.isSuccess -> {
                            hideProgress()
                            openFragmentConditional(DeletedAccountFragment(), false, requireView().findViewById<Button>(R.id.btnNext))
                        }
                    }
                })
            } else {
                navigationHost?.conditions?.observe(viewLifecycleOwner, Observer {
                    when {
                        it.isLoading -> {
                            showProgress()
                        }
                        it.isError -> {
                            hideProgress()
                            reportError(it.exception)
                        }
                        it.isSuccess -> {
                            hideProgress()
                            openFragmentConditional(DeletedAccountFragment(), false, requireView().findViewById<Button>(R.id.btnNext))
                        }
                    }
                })
            }
        }
    }

    override fun setListeners() {
        setClickAction(requireView().findViewById<Button>(R.id.btnNext)) {
            // check navigationHost availability
            val identity = navigationHost?.selectedIdentity?.value

            // Without a selected identity, Next has no effect.
            if (identity != null) {
                if (identity.isTypeOne() || identity.isTypeTwo()) {
                    checkConditions()
                } else {
                    // Uses the same filter as observeAccountStatus, but an empty result continues
                    // to the conditions step instead of revealing the container.
                    navigationHost?.elkoSet?.observe(viewLifecycleOwner, Observer {
                        when {
                            it.isLoading -> {
                                showProgress()
                            }
                            it.isError -> {
                                hideProgress()
                                reportError(it.exception)
                            }
                            it.isSuccess -> {
                                // type "I" entries valid at the current time
                                val accounts = it.data!!.getResults()!!.filter {
                                    it.ElkoType == "I" && it.ValidDateFrom != null && it.ValidDateTo != null && it.ValidDateFrom!!.parseTimestamp() < System.currentTimeMillis() && it.ValidDateTo!!.parseTimestamp() > System.currentTimeMillis()
                                }

                                if (accounts.isEmpty()) {
                                    // Progress shown during loading is left visible here and is
                                    // hidden by checkConditions once its own data settles.
                                    checkConditions()
                                } else {
                                    hideProgress()
                                    openFragmentConditional(DeleteAccountAlertFragment(), false, requireView().findViewById<Button>(R.id.btnNext))
                                }
                            }
                        }
                    })
                }
            }
        }
        setClickAction(requireView().findViewById<Button>(R.id.elko_disagree)) {
            activity?.onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs on every view creation, so returning to this screen repeats the Elko check and may
        // redirect again.
        observeAccountStatus()
    }

    /**
     * Layout and title resources this fragment supplies by overriding BaseFragment members.
     */
    override val layoutResId = R.layout.fragment_delete_account_info
    override val titleResId = R.string.page_deletingAccount
}
