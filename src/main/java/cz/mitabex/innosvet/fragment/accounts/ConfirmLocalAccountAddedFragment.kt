/*
 * Confirms that a local account was added and offers two ways forward, both through
 * openFragmentConditional with false. Confirm resets the navigation host and then opens the
 * dashboard. "Add another" opens the add-account screen again.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.R.id as ViewIds

class ConfirmLocalAccountAddedFragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun initViews() {
        find<Button>(ViewIds.btnConfirm).setClickAction { anchor ->
            navigationHost?.reset()
            openFragmentConditional(DashboardFragment(), false, anchor)
        }

        // This path skips the navigation host reset, so the host's state carries over into the
        // next add.
        find<Button>(ViewIds.btnAddAnother).setClickAction { anchor ->
            openFragmentConditional(AddLocalAccountFragment(), false, anchor)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val layoutResId: Int get() = R.layout.fragment_local_account_added

    override val titleResId: Int get() = R.string.page_accounts_add_om
}
