/*
 * Pages through the onboarding screens with a ViewPager2 and a row of indicator dots. When the
 * arguments carry ParamKey.ITEM, it shows four pages, relabels the button as continue and removes
 * the first dot. Otherwise it shows five pages and hides the action bar and the bottom navigation.
 * Each page selection recolours the dots and sets which views are visible.
 */
package cz.mitabex.innosvet.fragment.onboarding

import app.adapters.OnboardingPagerAdapter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction

/**
 * Onboarding process.
 */
class OnBoardingFragment : BaseFragment() {

	override fun getTitleResId(): Int = BaseFragment.noTitleResId()

	override fun getLayoutResId(): Int = R.layout.fragment_onboarding

	override fun setListeners() {
		requireView().findViewById<Button>(R.id.btnLogin).setClickAction() {
			// The button only goes back; it does not open a page of its own.
			activity?.onBackPressed()
		}
	}

	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		// Only the presence of the ITEM key matters here; its value is never read.
		val pagesCount = if (arguments != null && requireArguments().containsKey(ParamKey.ITEM.name)) {
			requireView().findViewById<Button>(R.id.btnLogin).setText(R.string.page_terms_continueButton)
			requireView().findViewById<LinearLayout>(R.id.viewpagerIndicator).removeViewAt(0)
			4
		} else {
			mainActivity?.supportActionBar?.hide()
			mainActivity?.hideBottomNavigation()
			5
		}

		requireView().findViewById<ViewPager2>(R.id.viewPager).apply {
			adapter = OnboardingPagerAdapter(this@OnBoardingFragment, pagesCount)
			registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
				override fun onPageSelected(position: Int) {
					super.onPageSelected(position)
					// Every dot is first reset, to white on page 0 and to grey elsewhere, and then
					// the dot at the current position becomes accent. For example, at position 2
					// dots 0, 1 and 3 are grey and dot 2 is accent.
					for (i in 0 until requireView().findViewById<LinearLayout>(R.id.viewpagerIndicator).childCount) {
						requireView().findViewById<LinearLayout>(R.id.viewpagerIndicator).getChildAt(i).also { (it as ImageView).setImageResource(if (position == 0) R.drawable.circle_white else R.drawable.circle_grey) }
						if (i == position) requireView().findViewById<LinearLayout>(R.id.viewpagerIndicator).getChildAt(i).also { (it as ImageView).setImageResource(R.drawable.circle_accent) }
					}
					// At position 4, the fifth page that exists only in the five-page mode, the
					// dots and title are hidden. The title also stays hidden on page 0, and any
					// page selection hides the button.
					requireView().findViewById<LinearLayout>(R.id.viewpagerIndicator).visibility = if (position < 4) View.VISIBLE else View.GONE
					requireView().findViewById<Button>(R.id.btnLogin).visibility = View.GONE
					requireView().findViewById<TextView>(R.id.txtTitle).visibility = if (position > 0 && position < 4) View.VISIBLE else View.GONE
				}

			})
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
