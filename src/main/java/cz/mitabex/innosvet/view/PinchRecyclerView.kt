/*
 * A RecyclerView that lets the user pinch to zoom all of its content between 1x and 3x and drag
 * with one finger to pan while zoomed. Each touch goes first to the normal RecyclerView handling,
 * then to a ScaleGestureDetector whose listener updates the scale and the pan limits; move events
 * shift the translation within those limits. dispatchDraw applies the translation and scale to the
 * canvas before the children draw, so every child is drawn transformed. The sizes recorded in
 * onMeasure feed the pan limits, so measuring has to happen before a pinch gives useful limits.
 */
package cz.mitabex.innosvet.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

class PinchRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    private var viewWidth: Float = 0.toFloat()
    private var viewHeight: Float = 0.toFloat()
    private var scaleDetector: ScaleGestureDetector? = null

    private var lastTouchX: Float = 0.toFloat()
    private var lastTouchY: Float = 0.toFloat()

    private var translateX: Float = 0.toFloat()
    private var translateY: Float = 0.toFloat()

    /**
     * The most negative translation allowed on each axis, set in onScale as size minus scaled
     * size; the translation is kept between this value and 0.
     */
    private var minTranslateX: Float = 0.toFloat()
    private var minTranslateY: Float = 0.toFloat()

    private var scale = 1.0f

    /**
     * -1 means no pointer is being tracked.
     */
    private var activePointerId = -1

    init {
        // In the layout editor no detector is created, so scaleDetector stays null there.
        if (!isInEditMode) {
            scaleDetector = ScaleGestureDetector(context, ScaleListener())
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        // Once the view is fully zoomed out, the pan is reset so the content snaps back to its
        // origin.
        if (scale == 1.0f) {
            translateX = 0.0f
            translateY = 0.0f
        }
        canvas.translate(translateX, translateY)
        canvas.scale(scale, scale)
        super.dispatchDraw(canvas)
        canvas.restore()

        // This requests a new draw after every draw pass, so the view keeps redrawing.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(translateX, translateY)
        canvas.scale(scale, scale)
        canvas.restore()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // An IllegalArgumentException from the RecyclerView intercept logic is treated as not
        // intercepting.
        try {
            return super.onInterceptTouchEvent(e)
        } catch (ex: IllegalArgumentException) {
            return false
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are kept as the unscaled content size for the pan limits in onScale.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        viewHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The RecyclerView handling runs first so normal scrolling still works, and the method
        // returns true whatever it does.
        super.onTouchEvent(ev)
        val action = ev.action

        scaleDetector!!.onTouchEvent(ev)

        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val x = ev.x
                val y = ev.y

                lastTouchX = x
                lastTouchY = y
                activePointerId = ev.getPointerId(0)
            }

            MotionEvent.ACTION_MOVE -> {
                // The index is taken from the action bits; for a move event these bits are
                // normally zero, so pointer 0 is read.
                val pointerIndex = action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
                val x = ev.getX(pointerIndex)
                val y = ev.getY(pointerIndex)

                val dx = x - lastTouchX
                val dy = y - lastTouchY

                translateX += dx
                translateY += dy

                // Example: width 1000 at scale 2 gives minTranslateX -1000, so a drag to -1200 is
                // clamped to -1000 and the scaled right edge lines up with the view's right edge;
                // a drag past 0 stops at the left edge.
                if (translateX > 0.0f) {
                    translateX = 0.0f
                } else if (translateX < minTranslateX) {
                    translateX = minTranslateX
                }

                if (translateY > 0.0f) {
                    translateY = 0.0f
                } else if (translateY < minTranslateY) {
                    translateY = minTranslateY
                }

                lastTouchX = x
                lastTouchY = y

                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                activePointerId = -1
            }

            MotionEvent.ACTION_CANCEL -> {
                activePointerId = -1
            }

            // When the tracked finger lifts, tracking moves to the other finger and the last
            // position is reset to it so the pan does not jump.
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
                val pointerId = ev.getPointerId(pointerIndex)
                if (pointerId == activePointerId) {
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    lastTouchX = ev.getX(newPointerIndex)
                    lastTouchY = ev.getY(newPointerIndex)
                    activePointerId = ev.getPointerId(newPointerIndex)
                }
            }
        }
        return true
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            var scaleValue = scale
            // Example: scale 2.5 times a factor of 1.4 gives 3.5, which the next line clamps to
            // 3.0.
            scaleValue *= detector.scaleFactor

            // Don't let the object get too small or too large.
            scaleValue = max(1.0f, min(scaleValue, 3.0f))
            scale = scaleValue
            // Limit panning so the scaled content still covers the view
            minTranslateX = viewWidth - viewWidth * scale
            minTranslateY = viewHeight - viewHeight * scale

            invalidate()
            return true
        }
    }

    companion object
}
