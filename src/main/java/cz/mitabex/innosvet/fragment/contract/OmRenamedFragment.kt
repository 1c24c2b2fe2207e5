/*
 * Confirmation screen whose only action, the back button, hands over to the activity's back
 * handling. Each time its view is created, it clears the app view model's caches and reports the
 * screen to AppRater.
 */
package cz.mitabex.innosvet.fragment.contract

import android.os.Bundle
import android.view.View

import app.helpers.AppRater
import app.helpers.setClickAction as onClick

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment

import kotlinx.android.synthetic.main.fragment_om_renamed.*

class OmRenamedFragment : BaseFragment() {

  override fun initViews() {
    btn_back.onClick {
      activity?.onBackPressed()
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Runs on every view creation, including recreation, not just on the first visit.
    getAppViewModel()?.clearCaches()
    AppRater.trackLaunch(activity, "MsRenamed")
  }

  override fun getLayoutResId() = R.layout.fragment_om_renamed

  override fun getTitleResId() = R.string.page_contract_detail_title
}
