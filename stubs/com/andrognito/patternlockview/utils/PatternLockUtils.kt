// Stand-in for com.andrognito.patternlockview.utils.PatternLockUtils (PatternLockView library, not served).
package com.andrognito.patternlockview.utils

import com.andrognito.patternlockview.PatternLockView

object PatternLockUtils {
    /** The dots' indices (row * dotCount + column) in drawing order, e.g. "0124". */
    @JvmStatic
    fun patternToString(patternLockView: PatternLockView, pattern: List<PatternLockView.Dot>?): String =
        pattern.orEmpty().joinToString("") { (it.row * patternLockView.dotCount + it.column).toString() }
}
