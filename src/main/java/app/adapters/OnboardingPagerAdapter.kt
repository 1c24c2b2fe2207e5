/*
 * Supplies onboarding pages to a ViewPager2 hosted by a fragment, with the page count fixed at
 * construction.
 */
package app.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingFinishFragment
import cz.mitabex.innosvet.fragment.onboarding.OnBoardingItemFragment

class OnboardingPagerAdapter(fragment: Fragment,
                             private val pageCount: Int) : FragmentStateAdapter(fragment) {

    /**
     * With pageCount 5, positions 0 to 3 get item pages built from their index. Any position other
     * than 4 gets an item page too.
     */
    override fun createFragment(position: Int): Fragment {

        // page 4 shows the finish screen
        if (position == 4) {
           return OnBoardingFinishFragment()
        }

        return OnBoardingItemFragment.newInstance(position)

    }

    override fun getItemCount(): Int {
        return pageCount
    }

}
