/*
 * Draws cumulative consumption or cost as a line chart inside an inflated layout, optionally next
 * to a previous-period series, with a marker dot, axis texts, month labels and legend rows.
 * Callers pass the series through setData, which resets marker state and pads both series in
 * current-period mode, set units and comparison through setFlags, then call refreshChart.
 * refreshChart runs applyLayout, buildChartLines, updateMarker and a delayed animation in that
 * order. applyLayout fills chartWidth and chartHeight, which the later steps use. buildChartLines
 * fills maxValue, currentIndex, currentOffset and currentRecord, which updateMarker reads. With
 * showCurrentPeriod false the x range is twelve columns and amounts show in Kč; otherwise the x
 * range is the entry count and amounts show in m³ or kWh.
 */
package cz.mitabex.innosvet.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.DashPathEffect
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.widget.LinearLayoutCompat

import cz.mitabex.innosvet.R

import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue

import java.util.Calendar

import cz.mitabex.innosvet.R.id as ViewIds

import lecho.lib.hellocharts.view.LineChartView

import app.consumption.ConsumptionHistory
import app.consumption.ReadingEntry

import app.helpers.DateUtils2
import app.helpers.ValueFormatter
import app.helpers.setDrawableLeft
import app.helpers.setDrawableTint

/**
 * setData must run before refreshChart, because data and currentData are lateinit and every
 * drawing step reads them without a check.
 */
class ChartView(context: Context, attrs: AttributeSet) : LinearLayoutCompat(context, attrs) {

    /**
     * The current series. Null slots are skipped everywhere. After padEstimatedData it may start
     * with zero-valued "P" entries.
     */
    private lateinit var data: Array<ReadingEntry?>
    private lateinit var currentData: ConsumptionHistory
    /**
     * Comparison series, or null when there is none. padEstimatedData may replace it with a
     * trimmed and padded copy.
     */
    private var previousData: Array<ReadingEntry?>? = null
    /**
     * Cumulative value at the marker, in the same units as maxValue. A value of 0 makes
     * updateMarker pin the marker to the bottom-left corner.
     */
    private var currentOffset: Float = 0f
    /**
     * Entry the marker belongs to. If its label is "R", updateMarker may use its date as the
     * marker text.
     */
    private var currentRecord: ReadingEntry? = null
    /**
     * Set only by setFlags and resolved with resources.getColor in buildChartLines, so setFlags
     * has to run before the first refreshChart.
     */
    @ColorRes private var lineColor: Int = 0
    /**
     * Largest running total over both series, raised by 1.5 times when comparison is off. It maps
     * to the top edge when the marker height is computed.
     */
    private var maxValue: Float = 0f
    /**
     * Pixel width and height set by applyLayout. The height is always half the width.
     */
    private var chartWidth: Int = 0
    private var chartHeight: Int = 0
    private var compareEnabled = true
    private var showCurrentPeriod = true
    private var useGasUnits = true
    /**
     * Marker column. -1 means no anchor has been found yet, and buildChartLines only searches for
     * one while it is -1. resetPosition, called from setData, puts it back to -1.
     */
    private var currentIndex = -1

    init {
        // Inflates the chart layout into this view itself, so every later findViewById finds the
        // chart, the marker and the legend rows among its children.
        inflate(context, R.layout.view_chart, this)
    }

    private fun resetPosition() {
        // Clears marker state and the maximum so the next buildChartLines starts its max search
        // from 0 and its anchor search from -1.
        currentOffset = 0f
        currentIndex = -1
        currentRecord = null
        maxValue = 0f
    }

    private fun updateMarker() {
        // Hides the overlay and makes the marker transparent first, so an early return below
        // leaves no stale marker on screen.
        findViewById<FrameLayout>(ViewIds.chartOverlay).visibility = View.GONE
        findViewById<TextView>(ViewIds.currentPoint).alpha = 0f

        if (data.isEmpty()) {
            return
        }

        // A zero maximum would divide by zero in the y formula, so no marker is placed.
        if (maxValue == 0f) {
            return
        }

        if (!showCurrentPeriod) {
            // In twelve-column mode the anchor comes from currentData instead: it replaces
            // whatever index and offset buildChartLines chose.
            currentIndex = currentData.firstSIndex
            currentOffset = currentData.getCostUpTo(currentIndex)
        }

        // Maps the value linearly, with 0 at the bottom and maxValue at the top, then moves up by
        // half the marker size to centre it. Example: height 400, offset 50, max 200, marker 20 px
        // gives 400 - 100 - 10 = 290.
        var y = chartHeight - (currentOffset / maxValue) * chartHeight - resources.getDimensionPixelSize(R.dimen.current_point) / 2
        System.out.println("$chartHeight : $y")

        // In current mode size equals data.size, so the divisor is the entry count. In twelve mode
        // the divisor is at least 12.
        val size = if (!showCurrentPeriod) 12 else data.size
        // The multiplication and division are integer maths before toFloat. Example: index 3,
        // width 600, 12 columns gives 150, minus half the marker.
        var x = ((currentIndex * chartWidth) / Math.max(data.size, size)).toFloat() - resources.getDimensionPixelSize(R.dimen.current_point) / 2

        val lastRecord = currentData.lastRegularDayValue
        if (!showCurrentPeriod && lastRecord != null) {
            // shift the marker inside the month column by the day of month
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = lastRecord.timestamp
            val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
            // One of twelve month columns. The day's share of the month is clamped between a
            // quarter and three quarters of the column. Example: width 600 gives a column of 50;
            // day 30 of 31 gives 48.4, clamped to 37.5; day 2 gives 3.2, raised to 12.5.
            val dayWidth = (chartWidth / 12).toFloat()
            var dayOffset = currentDay * dayWidth / days
            if (dayOffset < dayWidth / 4) {
               dayOffset = dayWidth / 4
            } else if (dayOffset > dayWidth - dayWidth / 4) {
               dayOffset = dayWidth - dayWidth / 4
            }
            x += dayOffset
        }

        // Keeps the whole marker inside the chart horizontally.
        if (x < 0) {
            x = 0f
        } else if (x > chartWidth - resources.getDimensionPixelSize(R.dimen.current_point)) {
            x = (chartWidth - resources.getDimensionPixelSize(R.dimen.current_point)).toFloat()
        }
        // With no accumulated value the marker goes to the bottom-left corner, overriding the x
        // computed above.
        if (currentOffset == 0f) {
            y = (chartHeight - resources.getDimensionPixelSize(R.dimen.current_point)).toFloat()
            x = 0f
        }
        // Keeps the whole marker inside the chart vertically. The centring offset can push y below
        // zero near the top.
        if (y > chartHeight - resources.getDimensionPixelSize(R.dimen.current_point)) {
            y = (chartHeight - resources.getDimensionPixelSize(R.dimen.current_point)).toFloat()
        } else if (y < 0) {
            y = 0f
        }

        System.out.println("$chartHeight : $y")

        // The marker is shown only when an anchor column exists. It fades in over 300 ms after a
        // 500 ms delay, so it appears after the chart's own animation has started.
        findViewById<TextView>(ViewIds.currentPoint).visibility = if (currentIndex >= 0) View.VISIBLE else View.GONE
        findViewById<TextView>(ViewIds.currentPoint).x = x
        findViewById<TextView>(ViewIds.currentPoint).y = y
        findViewById<TextView>(ViewIds.currentPoint).animate().setDuration(300).setStartDelay(500).alpha(1f).start()

        // Later text assignments win. Whenever lastDayValue is non-null its date replaces this
        // record's date, so the record's date stays only when lastRegularDayValue is null.
        val record = currentRecord
        if (record != null) {
            if (record.label == "R") {
                findViewById<TextView>(ViewIds.currentPoint).text = ValueFormatter.formatShortDate(record.timestamp)
            }
        }

        if (showCurrentPeriod && lastRecord != null) {
            findViewById<TextView>(ViewIds.currentPoint).text = ValueFormatter.formatShortDate(lastRecord.timestamp)
        }

        if (!showCurrentPeriod && lastRecord != null) {
            findViewById<TextView>(ViewIds.currentPoint).text = ValueFormatter.formatShortDate(lastRecord.timestamp)
        }

        // With no text set above the marker is hidden again, even when an anchor column exists.
        if (findViewById<TextView>(ViewIds.currentPoint).text.isEmpty()) {
            findViewById<TextView>(ViewIds.currentPoint).visibility = View.GONE
        }
    }

    /**
     * Turns the entries into six Line series for hellocharts. Each non-null entry adds its value
     * to a running total and, when plotted, becomes a point at x = index + 1. Points go by label
     * into solid, dotted, grey estimate and grey phantom series, plus one transparent line. On the
     * way the method raises maxValue, chooses the marker anchor and finally writes the axis and
     * legend texts.
     */
    @SuppressLint("Range")
    private fun buildChartLines() {
        val prevPoints = ArrayList<PointValue>()
        val currentPointsPlain = ArrayList<PointValue>()
        val currentEstimated = ArrayList<PointValue>()
        val hiddenPoints = ArrayList<PointValue>()
        // phantomPointsPlain is drawn dotted in the line colour. phantomPoints is drawn grey and
        // holds "L" points that come after an "R" ends the estimate run.
        val phantomPointsPlain = arrayListOf<PointValue>()
        val phantomPoints = arrayListOf<PointValue>()

        var position: Float

        if (compareEnabled) {
            position = 0f

            // futureStopped turns on once an "R" follows at least one estimate point. value is the
            // running total through the last processed entry, so at an "S" it holds the total
            // before that entry.
            var futureStopped = false
            var value = 0f
            var minValue = Float.MAX_VALUE
            if (data.size > 0) {
                val item = findFirstMarked(data)!!
                // && binds tighter than ||. The origin point is always added in twelve-column
                // mode, but in current mode only when the first marked entry is an "S" with a
                // positive value. It joins the solid line if that entry is "R", otherwise the
                // dotted one.
                if (!showCurrentPeriod || item.value > 0 && item.label.equals("S")) {
                    val p = PointValue(0f, 0f)
                    if (item.label.equals("R")) {
                        currentPointsPlain.add(p)
                    } else {
                        phantomPointsPlain.add(p)
                    }
                }
            }

            for (i in data.indices) {
                    if (data[i] == null) {
                        continue
                    }
                    position += data[i]!!.value
                    if (position > maxValue) {
                        maxValue = position
                    }
                    if (position < minValue) {
                        minValue = position
                    }
                    // "L" entries are plotted only in current mode. The same PointValue object
                    // goes into the solid line and into the estimate or phantom list.
                    if (showCurrentPeriod && data[i]!!.label.equals("L")) {
                        val point = PointValue(i.toFloat() + 1, 0f)
                        point.set(point.x, position)
                        if (futureStopped) {
                            phantomPoints.add(point)
                        } else {
                            currentEstimated.add(point)
                        }
                        currentPointsPlain.add(point)
                    } else if (data[i]!!.label.equals("R")) {
                        val point = PointValue(i.toFloat() + 1, 0f)
                        point.set(point.x, position)
                        currentPointsPlain.add(point)
                        // An "R" reached after estimates have begun stops them. value is updated
                        // here because the continue skips the update at the end of the loop.
                        if (currentEstimated.size > 0) {
                            value = position
                            futureStopped = true
                            continue
                        }
                    } else {
                        // The first "S" sets the marker anchor: the nearest "R" at or before it,
                        // otherwise the entry just before it. The offset is the total before this
                        // "S". When this "S" is at index 0 nothing sets currentIndex, so the next
                        // "S" enters this branch again.
                        if (currentIndex == -1 && data[i]!!.label.equals("S")) {
                            val point = PointValue(i.toFloat() + 1, 0f)
                            point.set(point.x, position)
                            if (i > 0) {
                                currentRecord = findPreviousRecord(data, i)
                                currentOffset = value
                                currentIndex = findPreviousRecordIndex(data, i)
                                // Starts the dotted line from the last solid point so the two
                                // lines join. In current mode this happens only when the entry
                                // just before is "R". A lone solid point is then removed from the
                                // solid series.
                                if (currentPointsPlain.size > 0) {
                                    if (showCurrentPeriod) {
                                        if (data[i - 1]?.label.equals("R")) {
                                            phantomPointsPlain.add(currentPointsPlain[currentPointsPlain.size - 1])
                                        }
                                    } else {
                                        phantomPointsPlain.add(currentPointsPlain[currentPointsPlain.size - 1])
                                    }
                                }
                                if (currentPointsPlain.size == 1) {
                                    currentPointsPlain.clear()
                                }
                            }
                            if (!showCurrentPeriod || currentRecord == null || currentRecord!!.label.equals("R")) {
                                phantomPointsPlain.add(point)
                            }
                        } else if (data[i]!!.label.equals("S")) {
                            val point = PointValue(i.toFloat() + 1, 0f)
                            point.set(point.x, position)
                            phantomPointsPlain.add(point)
                        }
                    }
                    value = position
                }

            // Series left with a single point are emptied. The same is done for prevPoints below.
            if (currentEstimated.size == 1) {
                currentEstimated.clear()
            }

            if (phantomPoints.size == 1) {
                phantomPoints.clear()
            }

            // With no "S" found, the marker goes to the last slot with the full total, but only
            // when the last non-null entry is "R".
            if (currentIndex == -1) {
                if (data.size > 0) {
                    var lastRegular: ReadingEntry? = null
                    for (i in data.indices.reversed()) {
                        if (data[i] != null) {
                            lastRegular = data[i]
                            break
                        }
                    }
                    if (lastRegular?.label == "R") {
                        currentIndex = data.size - 1
                        currentRecord = data[currentIndex]
                        currentOffset = value
                    }
                }
            }

            // The comparison series accumulates the same way and can raise maxValue. "P" padding
            // entries still add their value to the total, but they get no point.
            if (previousData != null) {
                var previousOffset = 0f
                val prevValues: Array<ReadingEntry?> = previousData!!
                val count = prevValues.size
                if (!showCurrentPeriod) {
                    if (prevValues.size > 0) {
                        val point = PointValue(0f, 0f)
                        prevPoints.add(point)
                    }
                }
                for (i in 0 until count) {
                    if (prevValues[i] != null) {
                        previousOffset += prevValues[i]!!.value
                        if (previousOffset > maxValue) {
                            maxValue = previousOffset
                        }
                        if (previousOffset < minValue) {
                            minValue = previousOffset
                        }
                        if ("P" != prevValues[i]!!.label) {
                            val point2 = PointValue(i.toFloat() + 1, 0f)
                            point2.set(point2.x, previousOffset)
                            prevPoints.add(point2)
                        }
                    }
                }
            }

            if (prevPoints.size == 1) {
                prevPoints.clear()
            }
        } else {
            // Without comparison every non-null entry is a solid point and the marker follows the
            // last one. maxValue is raised by half for headroom: a total of 200 gives 300, putting
            // the last point at two thirds of the height.
            currentIndex = 0
            position = 0f
            var minValue = Float.MAX_VALUE
            for (i in data.indices) {
                if (data[i] != null) {
                    position += data[i]!!.value
                    currentOffset = position
                    currentRecord = data[i]
                    currentIndex = i
                    if (position > maxValue) {
                        maxValue = position
                    }
                    if (position < minValue) {
                        minValue = position
                    }
                    val point3 = PointValue(i.toFloat() + 1, 0f)
                    point3.set(point3.x, position)
                    currentPointsPlain.add(point3)
                }
            }
            maxValue = maxValue.times(3) / 2
        }

        // This transparent line runs from (1, 0) to (column count, maxValue), so the chart's data
        // bounds cover the full range even when the visible series are shorter.
        val upperBound = PointValue(1f, 0f)
        hiddenPoints.add(upperBound)

        val lastPoint = PointValue((if (showCurrentPeriod) data.size else 12).toFloat(), maxValue)
        hiddenPoints.add(lastPoint)

        val lines = ArrayList<Line>()

        // The comparison line uses the same colour the first legend row is tinted with in
        // applyLayout. Lines are smoothed only in twelve-column mode.
        var line = Line(prevPoints).setColor(resources.getColor(if (showCurrentPeriod) R.color.colorAccent else R.color.colorPrimary)).setCubic(!showCurrentPeriod)
        line.setHasPoints(false)
        lines.add(line)

        line = Line(currentPointsPlain).setColor(resources.getColor(lineColor)).setCubic(!showCurrentPeriod)
        line.setHasPoints(false)
        lines.add(line)

        line = Line(phantomPointsPlain).setColor(resources.getColor(lineColor)).setCubic(!showCurrentPeriod)
        // A 1 px dash followed by a 20 px gap draws this series as a dotted line.
        line.setPathEffect(DashPathEffect(floatArrayOf(1f, 20f), 0f))
        line.setHasPoints(false)
        lines.add(line)

        lines.add(Line(currentEstimated).setColor(resources.getColor(R.color.colorGreyDark)).setCubic(!showCurrentPeriod).also {
            it.setHasPoints(false)
        })

        lines.add(Line(phantomPoints).setColor(resources.getColor(R.color.colorGreyDark)).setCubic(!showCurrentPeriod).also {
            it.setHasPoints(false)
        })

        lines.add(Line(hiddenPoints).setColor(resources.getColor(android.R.color.transparent)).apply {
            setHasPoints(false)
        })

        val chartData = LineChartData()
        chartData.setLines(lines)
        findViewById<LineChartView>(ViewIds.chart).setLineChartData(chartData)

        if (!showCurrentPeriod) {
            // The axis texts come from currentData totals, not from maxValue. In twelve-column
            // mode the label count is data.size.
            val max = Math.max(currentData.totalMonthCost, currentData.totalBbpCost)
            val firstMonthCost = currentData.firstBillMonthValue
            val daysCount = data.size
            setAxisLabels(max, null, firstMonthCost, null, daysCount, phantomPoints.isEmpty())
        } else {
            val max = Math.max(currentData.totalDayConsumption, currentData.totalPrevDayConsumption)
            // Applies the same 1.5 times headroom as the no-comparison maxValue, so the axis texts
            // match the scaled curve.
            val mult = if (!compareEnabled) max.times(3) / 2 else max
            // The label span uses the first and last non-null entries, falling back to
            // currentData's begin and end timestamps. If either end is still null, 12 labels are
            // used.
            val start: Long? = if (data.filterNotNull().isNotEmpty()) data.filterNotNull().firstOrNull()?.timestamp else currentData.beginTimestamp
            val end: Long? = if (data.filterNotNull().isNotEmpty()) data.filterNotNull().lastOrNull()?.timestamp else currentData.endTimestamp
            val lastDay = currentData.lastRegularDayValue
            val firstDay = currentData.firstDayValue
            val previousFirstDay = currentData.firstPrevDayValue
            setAxisLabels(mult, lastDay, firstDay, previousFirstDay, if (start != null && end != null) countMonths(start, end) else 12, phantomPoints.isEmpty())
        }
    }

    /**
     * Returns the first entry labelled "S" or "R". If there is none it returns the first slot,
     * which may be null.
     */
    private fun findFirstMarked(records: Array<ReadingEntry?>): ReadingEntry? {
        for ((i, _) in records.withIndex()) {
            if (records[i]?.label.equals("S") || records[i]?.label.equals("R")) {
                return records[i]
            }
        }
        return records[0]
    }

    /**
     * Scans from current down to 1, so index 0 is never checked. The caller only passes current >
     * 0. Example: labels R, S, S with current 2 checks slots 2 and 1, finds no "R" and returns
     * slot 1.
     */
    private fun findPreviousRecord(records: Array<ReadingEntry?>, current: Int): ReadingEntry? {
        for (i in current downTo 1) {
            if (records[i]?.label.equals("R")) {
                return records[i]
            }
        }
        return records[current - 1]
    }

    /**
     * Uses the same scan and fallback as findPreviousRecord, so the index matches the record
     * chosen there. The two methods must be changed together.
     */
    private fun findPreviousRecordIndex(records: Array<ReadingEntry?>, current: Int): Int {
        for (i in current downTo 1) {
            if (records[i]?.label.equals("R")) {
                return i
            }
        }
        return current - 1
    }

    /**
     * Before the first layout pass the chart has width 0, so the width is estimated from the
     * screen minus a margin dimension. Example: 1080 px screen and a 32 px margin give 1048 × 524.
     */
    @SuppressLint("InvalidColorResourceUsage")
    private fun applyLayout() {
        chartWidth = if (findViewById<LineChartView>(ViewIds.chart).width > 0) {
            findViewById<LineChartView>(ViewIds.chart).width
        } else {
            resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.quantum_two)
        }
        chartHeight = (chartWidth / 2f).toInt()
        findViewById<RelativeLayout>(ViewIds.chartContainer).layoutParams.height = chartHeight
        findViewById<RelativeLayout>(ViewIds.chartContainer).invalidate()
        findViewById<LineChartView>(ViewIds.chart).setZoomEnabled(false)

        // The marker background and the drawables of legend rows 2 and 3 are chosen by
        // useGasUnits.
        if (!useGasUnits) {
            findViewById<TextView>(ViewIds.currentPoint).setBackgroundResource(R.drawable.circle_violet)
            findViewById<TextView>(ViewIds.txtLine2).setDrawableLeft(R.drawable.ln_gas)
            findViewById<TextView>(ViewIds.txtLine3).setDrawableLeft(R.drawable.ln_gas_dot)
        } else {
            findViewById<TextView>(ViewIds.currentPoint).setBackgroundResource(R.drawable.circle_blue)
            findViewById<TextView>(ViewIds.txtLine2).setDrawableLeft(R.drawable.ln_blue)
            findViewById<TextView>(ViewIds.txtLine3).setDrawableLeft(R.drawable.ln_blue_dot)
        }

        // Row 1 is tinted like the comparison line: accent in current mode, primary in
        // twelve-column mode.
        if (showCurrentPeriod) {
            findViewById<TextView>(ViewIds.txtLine1).setDrawableLeft(R.drawable.ln_yellow)
            findViewById<TextView>(ViewIds.txtLine1).setDrawableTint(R.color.colorAccent)
        } else {
            findViewById<TextView>(ViewIds.txtLine1).setDrawableTint(R.color.colorPrimary)
            findViewById<TextView>(ViewIds.txtLine1).setDrawableLeft(R.drawable.ln_yellow)
        }

        // With comparison off only row 2 stays visible, and it is relabelled as the current
        // period.
        if (!compareEnabled) {
            findViewById<TextView>(ViewIds.txtLine1).visibility = View.GONE
            findViewById<TextView>(ViewIds.txtLine1).visibility = View.GONE
            findViewById<TextView>(ViewIds.txtLine3).visibility = View.GONE
            findViewById<TextView>(ViewIds.txtLine2).text = context.getString(R.string.page_consumption_current_period)
        }
    }

    /**
     * Builds one column label per slot, each chartWidth / daysCount wide (integer division) and as
     * tall as the chart. Each shows a month number that starts at the month of timestamp and wraps
     * from 12 to 1. Example: November with 4 columns gives 11, 12, 1, 2.
     */
    @SuppressLint("InflateParams")
    private fun fillDayLabels(timestamp: Long, daysCount: Int) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        var month = calendar.get(Calendar.MONTH) + 1
        var label: View? = null
        val dayWidth = chartWidth / daysCount

        // Old labels are removed first so repeated refreshes do not stack columns.
        findViewById<LinearLayout>(ViewIds.monthsContainer).removeAllViews()

        for (i in 0 until daysCount) {
            label = inflate(context, R.layout.part_day, null)
            // The label is added before its size is set, because a view inflated without a parent
            // only gets layout params when addView fills in defaults.
            findViewById<LinearLayout>(ViewIds.monthsContainer).addView(label)
            if (i > daysCount - 1) {
                label!!.visibility = View.GONE
            } else {
                label!!.visibility = View.VISIBLE
            }

            label.layoutParams.width = Math.round(dayWidth.toFloat())
            label.layoutParams.height = chartHeight
            label.findViewById<TextView>(ViewIds.txtMonth).text = month.toString()

            if (month < 12) {
                month++
            } else {
                month = 1
            }
        }

        invalidate()
    }

    /**
     * Works only in current mode with both series non-empty and both first slots non-null. It
     * lines the comparison up with the current series and adds zero-valued "P" entries so both
     * start on the same day of the month.
     */
    private fun padEstimatedData() {
        if (showCurrentPeriod && previousData != null && previousData!!.isNotEmpty() && data.isNotEmpty() && data[0] != null && previousData!![0] != null) {
            // When the current series starts later in the year, the comparison is cut to start at
            // the matching dayOfYear. The values dropped before that point are added to its new
            // first entry so running totals carry over. copyOfRange's end is exclusive, so the
            // copy stops before the last slot.
            if (data[0]!!.dayOfYear > previousData!![0]!!.dayOfYear) {
                val values = previousData!!
                var pos = -1
                for ((i, _) in values.withIndex()) {
                    if (values[i] != null) {
                        if (values[i]!!.dayOfYear == data[0]!!.dayOfYear) {
                            pos = i
                            break
                        }
                    }
                }
                if (pos != -1) {
                    var sum = 0f
                    for (i in 0 until pos) {
                        sum += values[i]!!.value
                    }
                    val trimmed = values.copyOfRange(pos, values.size - 1)
                    previousData = trimmed
                    // copyOfRange copies references only, so this increase also changes the entry
                    // object held by the caller's array.
                    trimmed[0]!!.value += sum
                }
            }

            // Caps the comparison at the current series length so both cover the same slots.
            if (previousData != null && previousData!!.size > data.size) {
                previousData = (previousData!!.copyOfRange(0, data.size))
            }

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = data[0]!!.timestamp
            val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
            // Day 0 rolls the lenient Calendar back to the last day of the previous month.
            // Example: a first entry on the 5th gives five "P" entries, from that last day through
            // the 4th.
            calendar.set(Calendar.DAY_OF_MONTH, 0)

            val entries2 = ArrayList<ReadingEntry>()

            for (i in 0 until dayOfMonth) {
                entries2.add(ReadingEntry(0f, "P", calendar.timeInMillis))
                calendar.add(Calendar.DATE, 1)
            }

            // Both series get the same prefix so equal indices keep meaning the same day.
            data = (entries2 + data.toList()).toTypedArray()
            previousData = (entries2 + previousData!!.toList()).toTypedArray()
        }
    }

    /**
     * The axis ticks are a third, two thirds and all of max. Example: 300 gives 100, 200 and 300.
     * The unit is Kč in twelve-column mode, otherwise m³ or kWh depending on useGasUnits.
     */
    private fun setAxisLabels(max: Float, lastDay: ReadingEntry?, firstDay: ReadingEntry?, previousFirstDay: ReadingEntry?, labelsCount: Int, isNoBilled: Boolean) {
        val m = max.div(3)
        val m2 = max.div(3).times(2)
        val unit = if (!showCurrentPeriod) " Kč" else if (useGasUnits) " m³" else " kWh"
        findViewById<TextView>(ViewIds.txtAxisThird).text = ValueFormatter.formatAmount(m, true).toString() + unit
        findViewById<TextView>(ViewIds.txtAxisTwoThirds).text = ValueFormatter.formatAmount(m2, true).toString() + unit
        findViewById<TextView>(ViewIds.txtAxisMax).text = ValueFormatter.formatAmount(max, true).toString() + unit

        // Row 4 is hidden whenever month labels are drawn. It is shown again only below, in
        // current mode with comparison on and currentData.hasLongValue set.
        if (firstDay != null) {
            fillDayLabels(firstDay.timestamp, labelsCount)
            findViewById<TextView>(ViewIds.txtLine4).visibility = View.GONE
        }
        if (firstDay != null && showCurrentPeriod) {
            findViewById<TextView>(ViewIds.txtLine1).text = context.getString(R.string.page_consumption_last_period)
            findViewById<TextView>(ViewIds.txtLine2).text = context.getString(R.string.page_consumption_current_period)
            findViewById<TextView>(ViewIds.txtLine3).text = context.getString(R.string.page_consumption_estimate)
            // Legend rows get a date range in small HTML text when the needed entries exist.
            if (previousFirstDay != null) {
                findViewById<TextView>(ViewIds.txtLine1).text = Html.fromHtml(context.getString(R.string.page_consumption_last_period).toString() + " <small>(" + ValueFormatter.formatLongDate(previousFirstDay.timestamp) + " - " + ValueFormatter.formatLongDate(currentData.lastPrevDayTotal!!.timestamp) + ")")
            } else {
                findViewById<TextView>(ViewIds.txtLine1).text = context.getString(R.string.page_consumption_last_period)
            }

            if (lastDay != null && compareEnabled) {
                findViewById<TextView>(ViewIds.txtLine2).text = Html.fromHtml(context.getString(R.string.page_consumption_current_period).toString() + "  <small>(" + ValueFormatter.formatLongDate(firstDay.timestamp) + " - " + ValueFormatter.formatLongDate(lastDay.timestamp) + ")")

                val firstEstimated = currentData.summerRegularValue
                if (firstEstimated != null) {
                    val firstEstimatedDate = firstEstimated.timestamp
                    val lastDate = currentData.lastDayTotal!!.timestamp
                    // The estimate row shows a range only when lastDayTotal is not earlier than
                    // summerRegularValue.
                    if (lastDate >= firstEstimatedDate) {
                        findViewById<TextView>(ViewIds.txtLine3).text = Html.fromHtml(context.getString(R.string.page_consumption_estimate).toString() + "  <small>(" + ValueFormatter.formatLongDate(firstEstimatedDate) + " - " + ValueFormatter.formatLongDate(lastDate) + ")")
                    } else {
                        findViewById<TextView>(ViewIds.txtLine3).text = context.getString(R.string.page_consumption_estimate)
                    }
                } else {
                    findViewById<TextView>(ViewIds.txtLine3).text = context.getString(R.string.page_consumption_estimate)
                }

                if (currentData.hasLongValue) {
                    findViewById<TextView>(ViewIds.txtLine4).visibility = View.VISIBLE
                    if (isNoBilled) {
                        findViewById<TextView>(ViewIds.txtLine4).text = Html.fromHtml(context.getString(R.string.page_consumption_other_company).toString() + "  <small>(" + ValueFormatter.formatLongDate(currentData.firstLongTimestamp) + " - " + ValueFormatter.formatLongDate(currentData.lastLongTimestamp) + ")")
                    } else {
                        findViewById<TextView>(ViewIds.txtLine4).text = context.getString(R.string.page_consumption_other_company)
                    }
                } else {
                    findViewById<TextView>(ViewIds.txtLine4).visibility = View.GONE
                }
            }
        }
    }

    private fun scheduleRedraw() {
        // Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread such as the UI thread. The chart animation starts 100 ms later, after the new
        // data has been set.
        object : Handler() {
            override fun handleMessage(msg: Message) {
                findViewById<LineChartView>(ViewIds.chart).startDataAnimation()
            }
        }.sendEmptyMessageDelayed(1, 100)
    }

    /**
     * The order matters: applyLayout sets the sizes that the month labels and the marker use, and
     * buildChartLines sets the anchor and maximum that updateMarker reads.
     */
    fun refreshChart() {
        applyLayout()
        buildChartLines()
        updateMarker()
        scheduleRedraw()
    }

    fun countMonths(start: Long, end: Long): Int {
        val months = DateUtils2.monthsBetween(start, end)
        // A partial final month is counted as a whole column; 2 full months plus a partial end
        // gives 3. A span within one month (a single reading) still gets its one column.
        return if (months == 0 || DateUtils2.isDayOfMonthAfter15(end)) months + 1 else months
    }

    /**
     * The fields are assigned before padEstimatedData, which reads showCurrentPeriod and both
     * arrays. Nothing is redrawn until refreshChart is called.
     */
    fun setData(data: Array<ReadingEntry?>, prevData: Array<ReadingEntry?>?, currentData: ConsumptionHistory, showCurrentPeriod: Boolean) {
        this.data = data
        this.previousData = prevData
        this.showCurrentPeriod = showCurrentPeriod
        this.currentData = currentData
        resetPosition()
        padEstimatedData()
    }

    /**
     * Only stores the flags and picks the line colour. The change is seen on the next
     * refreshChart.
     */
    fun setFlags(compareEnabled: Boolean, useGasUnits: Boolean) {
        this.compareEnabled = compareEnabled
        this.useGasUnits = useGasUnits
        lineColor = if (useGasUnits) R.color.blue else R.color.violet
    }

    /**
     * Takes a string resource id and makes the otherwise hidden title row visible.
     */
    fun setTitle(title: Int) {
        findViewById<TextView>(ViewIds.txtTitle).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.txtTitle).setText(title)
    }
}
