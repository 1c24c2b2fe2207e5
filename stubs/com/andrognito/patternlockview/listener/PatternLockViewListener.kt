// Stand-in for com.andrognito.patternlockview.listener.PatternLockViewListener (PatternLockView library, not served).
package com.andrognito.patternlockview.listener

import com.andrognito.patternlockview.PatternLockView

interface PatternLockViewListener {
    fun onStarted()

    fun onProgress(pattern: MutableList<PatternLockView.Dot>?)

    fun onComplete(pattern: MutableList<PatternLockView.Dot>?)

    fun onCleared()
}
