/*
 * Routes every screen change in the app through one FragmentManager. navigateTo replaces the
 * content container and then notifies the NavigationCallback, while clearBackStack and
 * navigateBackTo pop entries. Commits and pops run later, not at the call, so the class keeps its
 * own expected back-stack size between a request and its execution. The back-stack listener drops
 * that figure once the manager has caught up, and from then on the manager's real count is used
 * again.
 */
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

    /** The back stack's size once the transactions asked for here have run (the fragment manager runs them later). */
    private var size: Int? = null

    init {
        // Once the manager has applied a back-stack change, its own count is correct again, so the
        // expected size is discarded.
        fragmentManager.addOnBackStackChangedListener { size = null }
    }

    /**
     * Two navigation calls made before the manager runs anything see the first call's outcome
     * instead of a stale count.
     */
    private fun entries() = size ?: fragmentManager.backStackEntryCount

    /**
     * A screen opened without history takes the place of the newest back-stack entry, so that Back leaves
     * exactly the screen below it and no replaced screen stays drawn under another.
     */
    fun navigateTo(fragment: Fragment, arguments: Bundle?, addToBackStack: Boolean, view: View? = null) {
        val tag = fragment.javaClass.simpleName
        val count = entries()
        if (!addToBackStack && count > 0) {
            fragmentManager.popBackStack()
        }
        fragment.arguments = arguments
        // The source view comes back re-inflated without its transition name, so a pop matches no shared element and
        // the fragment library would fade with AutoTransition, whose snapshot of a hidden TabLayout's child crashes.
        fragment.sharedElementReturnTransition = null
        // Reordered, a screen that a pop shows again and this replace removes at once is not started in between.
        // A root screen after a cleared back stack is not: joined with that pop, its transition would fade the
        // popped screen's tabs, whose snapshot crashes.
        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(addToBackStack || count > 0).replace(R.id.content, fragment, tag)
        view?.transitionName?.let { transaction.addSharedElement(view, it) }
        // With a single entry the pop empties the stack and the new screen stays as an unnamed
        // root, whereas with more entries it takes the popped entry's place.
        if (addToBackStack || count > 1) {
            transaction.addToBackStack(tag)
        }
        // For example, three entries without history pop to two and push back to three; one entry
        // gives zero; adding history to three gives four.
        size = if (addToBackStack) count + 1 else if (count > 1) count else 0
        transaction.commit()
        callback.onFragmentChanged(fragment)
    }

    fun clearBackStack() {
        // Set before popping, so a navigateTo issued before the pop runs treats the stack as
        // empty, neither popping again nor adding an entry.
        size = 0
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Pops the screens above the newest back-stack entry with this tag. */
    fun navigateBackTo(tag: String) {
        (minOf(entries(), fragmentManager.backStackEntryCount) - 1 downTo 0)
            .firstOrNull { fragmentManager.getBackStackEntryAt(it).name == tag }?.let { size = it + 1 }
        // The search is capped at the manager's real count because pending entries cannot yet be
        // read through getBackStackEntryAt. A match at index 2 gives an expected size of 3, and
        // when nothing matches, size is left as it was.
        fragmentManager.popBackStack(tag, 0)
    }
}
