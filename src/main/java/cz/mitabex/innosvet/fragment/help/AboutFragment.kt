/*
 * Shows app information, namely a formatted version line and an HTML description, with buttons
 * that lead to the contacts screen or replay onboarding.
 */
package cz.mitabex.innosvet.fragment.help

import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.core.os.bundleOf
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingFragment
import cz.mitabex.innosvet.util.ParamKey
import kotlinx.android.synthetic.main.fragment_about.*

class AboutFragment : BaseFragment() {

	override val layoutResId = R.layout.fragment_about

	override fun getTitleResId() = R.string.page_aboutApp_title

	override fun initViews() {
		about_backButton.setClickAction {
			// The back button opens ContactsFragment with a shared-element transition from the
			// pressed view. It does not pop the back stack.
			openFragmentSharedElement(ContactsFragment(), it)
		}
		about_walktroughButton.setClickAction {
			// OnBoardingFragment receives ITEM mapped to true in its arguments.
			openFragment(OnBoardingFragment(), bundleOf(ParamKey.ITEM.name to true), it)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		about_appVersion.text = getString(R.string.page_aboutApp_version, "2.2.9")
		// Html.fromHtml turns the description's tags into styled text rather than showing them
		// literally.
		about_description.text = Html.fromHtml(getString(R.string.page_aboutApp_description_android))
	}
}
