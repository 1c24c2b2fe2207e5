/*
 * Accepts push-token availability results and deliberately ignores every value.
 */
package cz.mitabex.innosvet.fragment

import androidx.lifecycle.Observer

internal object UploadPushTokenObserver : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {}
}
