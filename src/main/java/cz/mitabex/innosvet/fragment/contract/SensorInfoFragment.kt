/*
 * Sensor state info screen that shows a string resource's HTML markup as styled text. It also has
 * a button that opens ContactsFragment with the button as the shared element.
 */
package cz.mitabex.innosvet.fragment.contract

import android.os.Bundle
import android.text.Html
import android.view.View

import app.helpers.setClickAction as onClick

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.help.ContactsFragment

import kotlinx.android.synthetic.main.fragment_sensor_info.*

class SensorInfoFragment : BaseFragment() {

  override fun initViews() {
    btn_contract_payment.onClick {
      openFragmentSharedElement(ContactsFragment(), it)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Html.fromHtml turns the resource's markup into styled text instead of showing the tags
    // literally.
    tv_text.text = Html.fromHtml(getString(R.string.page_consumtion_detail_sensor_info))
  }

  override fun getLayoutResId() = R.layout.fragment_sensor_info

  override fun getTitleResId() = R.string.page_consumtion_detail_sensor_state
}
