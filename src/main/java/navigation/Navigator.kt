package navigation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cz.mitabex.innosvet.R

/**
 * Puts screens into R.id.content. Each screen is tagged, and named on the back stack, with its
 * simple class name, which is what the back-to methods take.
 */
class Navigator(private val fragmentManager: FragmentManager, private val callback: NavigationCallback) {

    fun navigateTo(fragment: Fragment, arguments: Bundle?, addToBackStack: Boolean, view: View? = null) {
        val tag = fragment.javaClass.simpleName
        fragment.arguments = arguments
        // The source view comes back re-inflated without its transition name, so a pop matches no shared element and
        // the fragment library would fade with AutoTransition, whose snapshot of a hidden TabLayout's child crashes.
        fragment.sharedElementReturnTransition = null
        val transaction = fragmentManager.beginTransaction().replace(R.id.content, fragment, tag)
        view?.transitionName?.let { transaction.addSharedElement(view, it) }
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
        callback.onFragmentChanged(fragment)
    }

    fun clearBackStack() = fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

    /** Pops the screens above the newest back-stack entry with this tag. */
    fun navigateBackTo(tag: String) = fragmentManager.popBackStack(tag, 0)

    fun popBackTo(tag: String) = navigateBackTo(tag)

    fun popTo(tag: String) = navigateBackTo(tag)

    fun routeTo(tag: String) = navigateBackTo(tag)

    fun openFragment(tag: String) = navigateBackTo(tag)
}
