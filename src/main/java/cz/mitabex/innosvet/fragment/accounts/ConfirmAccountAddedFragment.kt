/*
 * Shows step 3 of adding an account. It lists the business partners passed in the arguments under
 * ParamKey.DATA. When the start button is tapped, it loads marketing info for the selected
 * identity to choose the next screen. The Z028 field of the first result row decides the target:
 * "I" in either letter case opens DashboardFragment, and any other value opens ElkoTipFragment.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Partner
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.elko.ElkoTipFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_add_account_added.*
import kotlinx.android.synthetic.main.item_two_texts.view.*

class ConfirmAccountAddedFragment : BaseFragment() {

  override fun getLayoutResId(): Int {
    return R.layout.fragment_add_account_added
  }

  override fun getTitleResId(): Int {
    return R.string.page_account_list_screenTitle
  }

  // Each partner row shows the first and last name when a last name exists, otherwise the
  // organization name, with BUSINESS_PARTNER on the second line. Rows take their layout parameters
  // from llPartners but are added to ll_partner_center.
  private fun addPartnerViews(list: List<Partner>) {
    list.forEach {
      val partnerView = layoutInflater.inflate(R.layout.item_two_texts,
          llPartners,
          false)
      if (!TextUtils.isEmpty(it.NAME_LAST)) {
        partnerView.tvTwoLine1.text = "${it.NAME_FIRST} ${it.NAME_LAST}"
      }
      else{
        partnerView.tvTwoLine1.text = it.NAME_ORG
      }

      partnerView.tvTwoLine2.text = it.BUSINESS_PARTNER
      ll_partner_center.addView(partnerView)
    }
  }

  override fun initViews() {
    btnStart.setClickAction {
      appViewModel?.selectedIdentity?.value?.let {
        // Progress is shown before the call because the observer handles only success and error,
        // not the loading state.
        showProgress()

        appViewModel?.getMarketingInfo(it)?.observe(viewLifecycleOwner, Observer { resource ->
          when {
            resource.isSuccess -> {
              hideProgress()

              val model = resource.data!!.getResults()!!
              val value = model[0]["Z028"] as? String
              if (value?.toUpperCase()!! == "I") {
                openFragmentConditional(DashboardFragment(), false, btnStart)
              } else {
                openFragmentConditional(ElkoTipFragment(), false, btnStart)
              }
              return@Observer
            }

            resource.isError -> {
              hideProgress()
              reportError(resource.exception)
              return@Observer
            }
          }
        })

      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

    stepsView.setStep(3)

    // The arguments must hold a serializable Partner list under ParamKey.DATA, and the cast is
    // unchecked. appViewModel.reset runs only after the list has been rendered.
    val list = arguments!!.getSerializable(ParamKey.DATA.name) as List<Partner>
    addPartnerViews(list)
    appViewModel?.reset()
  }
}
