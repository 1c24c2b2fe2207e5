/*
 * A compound view inflated from part_progress that shows up to two horizontal progress bars with
 * legends, a consumption label and a left-value label. setConsumptionWithMax has to run before
 * setPrimaryProgress or setSecondaryProgress, because the bar animation scales each width by that
 * maximum and does nothing while it is 0. showBottomValues turns on bottomMode, which sends later
 * setLeftValue calls to the bottom labels, so it should be called first. The legend setters make
 * their labels visible and can attach a left icon.
 */
package cz.mitabex.innosvet.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import app.helpers.ValueFormatter
import app.helpers.setBackgroundTint
import app.helpers.setDrawableLeft
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.R.id as ViewIds

class ProgressView(context: Context, attrs: AttributeSet) : LinearLayoutCompat(context, attrs) {
    /**
     * A whole-number maximum taken from setConsumptionWithMax; it stays 0 until then, and 0
     * disables the bar animation.
     */
    private var maxValue = 0
    /**
     * Set only by showBottomValues and read by setLeftValue to pick the top or bottom label.
     */
    private var bottomMode = false

    init {
        View.inflate(context, R.layout.part_progress, this)
    }

    /**
     * Animates the bar's width from 0 up to its share of the width of the progressComplete view.
     */
    private fun animateProgress(bar: View, target: Int, maxValue: Int) {
        // Skip animation when no maximum is set
        if (maxValue > 0) {
            val progress = ValueAnimator.ofInt(0, target)
            progress.addUpdateListener { animation ->
                val parent = findViewById<View>(ViewIds.progressComplete)
                val progressWidth = parent.width

                val currentProgress = animation.animatedValue as Int
                // Integer math with the multiply done first, for example a 600 px track, maximum
                // 200 and value 50 give 600*50/200 = 150 px.
                val width = progressWidth * currentProgress / maxValue

                val layoutParams = bar.layoutParams
                layoutParams.width = width
                bar.requestLayout()
            }
            progress.start()
        }
    }

    fun hideLegendPrimary() {
        findViewById<View>(ViewIds.txtLegendPrimary).visibility = View.GONE
        findViewById<View>(ViewIds.txtLegendPrimaryValue).visibility = View.GONE
    }

    fun hideConsumption() {
        findViewById<View>(ViewIds.txtConsumption).visibility = View.GONE
        findViewById<View>(ViewIds.txtConsumptionBottom).visibility = View.GONE
    }

    fun setTitle(@Suppress("UNUSED_PARAMETER") title: Int) {
    }

    /**
     * The value goes to the top or the bottom label depending on whether showBottomValues ran
     * before this call.
     */
    fun setLeftValue(value: Float, unit: String) {
        if (bottomMode) {
            findViewById<TextView>(ViewIds.txtLeftValueBottom).text = String.format("%s %s", ValueFormatter.formatCurrency(value), unit)
            findViewById<View>(ViewIds.txtLeftValueBottom).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.txtLeftValue).text = String.format("%s %s", ValueFormatter.formatCurrency(value), unit)
            findViewById<View>(ViewIds.txtLeftValue).visibility = View.VISIBLE
        }
    }

    /**
     * With the default null icon, only the text is set.
     */
    fun setLegendRes(@StringRes title: Int, @DrawableRes iconRes: Int? = null) {
        setLegend(context.getString(title), iconRes)
    }

    fun setLegend(title: String, @DrawableRes iconRes: Int?) {
        findViewById<View>(ViewIds.txtLegend).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtLegend).text = title

        // A null icon leaves any icon set by an earlier call in place.
        if (iconRes != null) {
            (findViewById<View>(ViewIds.txtLegend) as TextView).setDrawableLeft(iconRes)
        }
    }

    fun setLegendPrimaryRes(@StringRes title: Int, @DrawableRes iconRes: Int? = null) {
        setLegendPrimary(context.getString(title), iconRes)
    }

    fun setLegendPrimary(title: String, @DrawableRes iconRes: Int?) {
        findViewById<View>(ViewIds.txtLegendPrimary).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtLegendPrimary).text = title

        if (iconRes != null) {
            (findViewById<View>(ViewIds.txtLegendPrimary) as TextView).setDrawableLeft(iconRes)
        }
    }

    fun setLegendSecondaryRes(@StringRes title: Int, @DrawableRes iconRes: Int? = null) {
        setLegendSecondary(context.getString(title), iconRes)
    }

    fun setLegendSecondary(title: String, @DrawableRes iconRes: Int?) {
        findViewById<View>(ViewIds.txtLegendSecondary).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtLegendSecondary).text = title

        if (iconRes != null) {
            (findViewById<View>(ViewIds.txtLegendSecondary) as TextView).setDrawableLeft(iconRes)
        }
    }

    /**
     * The float is truncated for the bar maximum, so 123.7 gives 123, while the labels show the
     * full value; both the top and bottom labels are filled so either mode shows it.
     */
    fun setConsumptionWithMax(consumption: Float, unit: String) {
        maxValue = consumption.toInt()
        findViewById<TextView>(ViewIds.txtConsumption).text = String.format("%s %s", ValueFormatter.formatCurrency(consumption), unit)
        findViewById<TextView>(ViewIds.txtConsumptionBottom).text = String.format("%s %s", ValueFormatter.formatCurrency(consumption), unit)
    }

    fun setConsumption(consumption: Float, unit: String) {
        findViewById<TextView>(ViewIds.txtConsumption).text = String.format("%s %s", ValueFormatter.formatCurrency(consumption), unit)
        findViewById<TextView>(ViewIds.txtConsumptionBottom).text = String.format("%s %s", ValueFormatter.formatCurrency(consumption), unit)
    }

    /**
     * Switches to the bottom label set and records the mode for later setLeftValue calls.
     */
    fun showBottomValues() {
        bottomMode = true
        findViewById<View>(ViewIds.txtLeftValue).visibility = View.GONE
        findViewById<View>(ViewIds.txtConsumption).visibility = View.GONE
        findViewById<View>(ViewIds.txtLeftValueBottom).visibility = View.VISIBLE
        findViewById<View>(ViewIds.txtConsumptionBottom).visibility = View.VISIBLE
    }

    fun setColorPrimary(color: Int) {
        setBackgroundTint(findViewById(ViewIds.progress1), color)
    }

    fun setColorSecondary(color: Int) {
        setBackgroundTint(findViewById(ViewIds.progress2), color)
    }

    fun setLegendPrimaryValue(value: String) {
        findViewById<View>(ViewIds.txtLegendPrimaryValue).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtLegendPrimaryValue).text = value
    }

    fun setLegendSecondaryValue(value: String) {
        findViewById<View>(ViewIds.txtLegendSecondaryValue).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtLegendSecondaryValue).text = value
    }

    /**
     * The progress is in the same units as the maximum set by setConsumptionWithMax.
     */
    fun setPrimaryProgress(progress: Int) {
        animateProgress(findViewById<View>(ViewIds.progress1), progress, maxValue)
    }

    fun setSecondaryProgress(progress: Int) {
        animateProgress(findViewById<View>(ViewIds.progress2), progress, maxValue)
    }
}
