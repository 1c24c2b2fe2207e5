/*
 * Shows a full-screen error page with the action bar and bottom navigation hidden. Its close
 * button finishes the whole activity.
 */
package cz.mitabex.innosvet.fragment

import android.os.Bundle
import android.view.View
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_error.*

class Error429Fragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.supportActionBar?.hide()
        mainActivity?.hideBottomNavigation()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_error

    override fun initViews() {
        btnClose.setClickAction {
            // Finishing the activity closes the app screen instead of returning to the previous
            // fragment.
            activity?.finish()
        }
    }

    override fun getTitleResId(): Int = R.string.common_error
}
