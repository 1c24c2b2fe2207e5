// Stand-in for com.andrognito.patternlockview.PatternLockView (PatternLockView library, not served): a 3 x 3 grid
// of dots; a finger drawn across it selects dots in order, and the listeners hear start, progress and completion.
package com.andrognito.patternlockview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.andrognito.patternlockview.listener.PatternLockViewListener

class PatternLockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    class Dot(val row: Int, val column: Int)

    enum class PatternViewMode { CORRECT, WRONG }

    val dotCount = 3
    private val pattern = mutableListOf<Dot>()
    private val listeners = mutableListOf<PatternLockViewListener>()
    private var viewMode = PatternViewMode.CORRECT
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun addPatternLockListener(listener: PatternLockViewListener) {
        listeners.add(listener)
    }

    fun clearPattern() {
        pattern.clear()
        viewMode = PatternViewMode.CORRECT
        invalidate()
        listeners.forEach { it.onCleared() }
    }

    fun setViewMode(mode: PatternViewMode) {
        viewMode = mode
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            clearPattern()
            listeners.forEach { it.onStarted() }
        }
        // Any touch selects the cell it falls in, unlike the library, which selects a dot only
        // near its centre and also adds dots skipped between two selected ones.
        val row = (event.y * dotCount / height).toInt().coerceIn(0, dotCount - 1)
        val column = (event.x * dotCount / width).toInt().coerceIn(0, dotCount - 1)
        if (pattern.none { it.row == row && it.column == column }) {
            pattern.add(Dot(row, column))
            invalidate()
            listeners.forEach { it.onProgress(pattern.toMutableList()) }
        }
        if (event.action == MotionEvent.ACTION_UP) {
            listeners.forEach { it.onComplete(pattern.toMutableList()) }
        }
        return true
    }

    /**
     * Draws dots only, without the lines the library draws between selected dots.
     */
    override fun onDraw(canvas: Canvas) {
        for (row in 0 until dotCount) for (column in 0 until dotCount) {
            val selected = pattern.any { it.row == row && it.column == column }
            paint.color = if (!selected) Color.LTGRAY else if (viewMode == PatternViewMode.WRONG) Color.RED else Color.DKGRAY
            canvas.drawCircle((column + 0.5f) * width / dotCount, (row + 0.5f) * height / dotCount, width / (dotCount * 6f), paint)
        }
    }
}
