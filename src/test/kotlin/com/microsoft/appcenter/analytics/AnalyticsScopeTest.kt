/*
 * Checks that AnalyticsScope reports off for a scope whose own preference flag, or an ancestor's,
 * has been stored as false, using App Center's SharedPreferencesManager under Robolectric.
 */
package com.microsoft.appcenter.analytics

import com.microsoft.appcenter.utils.storage.SharedPreferencesManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsScopeTest {
    @Test
    fun aScopeIsOffWhenItOrAnAncestorIsSwitchedOff() {
        SharedPreferencesManager.initialize(RuntimeEnvironment.getApplication())
        val parent = AnalyticsScope("parent-token", null)
        val child = AnalyticsScope("child-token", parent)
        // Before any flag is written, the child answers true.
        assertTrue(child.i())

        // Analytics stores a target's flag under its prefix and the token's part before "-".
        SharedPreferencesManager.putBoolean(Analytics.getInstance().getEnabledPreferenceKeyPrefix() + "parent", false)

        assertFalse(parent.i())
        // Only the parent's flag is written, yet both the parent and its child now answer false.
        assertFalse(child.i())
        // A scope whose token starts with another prefix is untouched.
        assertTrue(AnalyticsScope("other-token", null).i())
    }
}
