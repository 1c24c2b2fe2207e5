/*
 * Shows one onboarding page, built through newInstance with its zero-based index in the arguments.
 * onViewCreated uses that index to pick the image and the background colour, and it logs the page
 * number starting from one.
 */
package cz.mitabex.innosvet.fragment.onboarding

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey

/**
 * Onboarding item.
 */
class OnBoardingItemFragment : BaseFragment() {

	companion object {
		/**
		 * The array holds only four images, so the page index must be between 0 and 3; any other
		 * value throws ArrayIndexOutOfBoundsException.
		 */
		private val pageImages = arrayOf(R.drawable.on1, R.drawable.on2, R.drawable.on3, R.drawable.on4)

		/**
		 * Create an instance of onboarding item fragment.
		 *
		 * @param page the order of the page
		 * @return the instance of created OnBoardingItemFragment
		 */
		fun newInstance(page: Int): OnBoardingItemFragment = OnBoardingItemFragment().also {
			it.arguments = bundleOf(ParamKey.ITEM.name to page)
		}
	}

	override fun getTitleResId(): Int = BaseFragment.noTitleResId()

	override fun shouldLogScreen(): Boolean = false

	override fun getLayoutResId(): Int = R.layout.fragment_onboardning_item

	override fun setListeners() {

	}

	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		// The index must have been set by newInstance; if the arguments are null, the !! throws.
		val page = arguments?.getInt(ParamKey.ITEM.name)!!
		requireView().findViewById<ImageView>(R.id.imgPage).setImageResource(pageImages[page])
		// Page 0 gets green_dark; every other page gets colorBoxPermanent.
		requireView().findViewById<RelativeLayout>(R.id.layoutPage).setBackgroundResource(when (page) {
			0 -> R.color.green_dark
			else -> R.color.colorBoxPermanent
		})

		// Logged as one-based, so page 0 is tracked as page 1.
		trackScreen(bundleOf("page" to (page + 1)))
	}
}
