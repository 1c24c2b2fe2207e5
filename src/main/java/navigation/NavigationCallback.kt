/*
 * Single-method listener that Navigator calls after committing each screen replacement.
 */
package navigation

import androidx.fragment.app.Fragment

/** Told which fragment the Navigator has just put on screen. */
interface NavigationCallback {
    fun onFragmentChanged(fragment: Fragment?)
}
