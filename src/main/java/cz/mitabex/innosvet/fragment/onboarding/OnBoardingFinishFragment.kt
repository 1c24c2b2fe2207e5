/*
 * Closes the onboarding flow with two choices, login or registration. Each button opens its
 * fragment through openFragmentSharedElement and passes the pressed button along, so the button
 * serves as the shared element of the transition.
 */
package cz.mitabex.innosvet.fragment.onboarding

import android.widget.Button
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.login.PasswordLoginFragment
import cz.mitabex.innosvet.fragment.registration.RegistrationFragment
import app.helpers.setClickAction

class OnBoardingFinishFragment : BaseFragment() {

	override fun getTitleResId(): Int = BaseFragment.noTitleResId()

	override fun getLayoutResId(): Int = R.layout.fragment_onboarding_finish

	override fun setListeners() {
		requireView().findViewById<Button>(R.id.btnLogin).setClickAction() {
			openFragmentSharedElement(PasswordLoginFragment(), it)
		}
		requireView().findViewById<Button>(R.id.btnRegistration).setClickAction() {
			openFragmentSharedElement(RegistrationFragment(), it)
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
