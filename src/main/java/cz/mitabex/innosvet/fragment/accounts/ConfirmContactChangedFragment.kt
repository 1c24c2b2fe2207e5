/*
 * Shows the confirmation after a contact change, filling the two text lines with the email and
 * phone passed in the fragment arguments. It then resets the navigation host and records the
 * launch with AppRater under "ContactsChanged". The confirm button opens the dashboard with a
 * shared-element transition anchored on the tapped button.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.helpers.AppRater
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.R.id as ViewIds

class ConfirmContactChangedFragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The `!!` throws if the fragment was created without arguments; a missing key makes
        // getString return null, which leaves the line empty.
        find<TextView>(ViewIds.txtLine1).text = arguments!!.getString(ParamKey.EMAIL.name)
        find<TextView>(ViewIds.txtLine2).text = arguments!!.getString(ParamKey.PHONE.name)

        navigationHost?.reset()

        AppRater.trackLaunch(activity, "ContactsChanged")
    }

    override fun initViews() {
        find<Button>(ViewIds.btnConfirm).setClickAction { anchor ->
            openFragmentSharedElement(DashboardFragment(), anchor)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val layoutResId: Int get() = R.layout.fragment_contact_changed

    override val titleResId: Int get() = R.string.page_changeContactDetails_title2
}
