/*
 * Builds and queries a consumption history for one supply point, either from locally stored meter
 * readings (fromSupplyPoint) or from the first result of a service response (fromResponse). Each
 * factory fills the shared arrays and the month-keyed map and sets usesResponse. Every getter with
 * two branches checks that flag to choose between the parsed arrays and the raw response rows held
 * in consumption. Getters without a local branch dereference consumption with !!, so they work
 * only on instances built by fromResponse.
 */
package app.consumption

import app.helpers.DateUtils2
import cz.mitabex.innosvet.api.Response.Consumption
import cz.mitabex.innosvet.api.Response.ConsumptionResponse
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import java.io.Serializable
import java.util.Calendar

class ConsumptionHistory : Serializable {
    /**
     * Raw first response result, set only by fromResponse and null on local instances;
     * lastPrevDayTotal, firstBillMonthValue, totalMonthCost and totalBbpCost read it with no local
     * branch.
     */
    private var consumption: Consumption? = null
    /**
     * Lists keyed by Calendar.MONTH (0 to 11, year not part of the key); local mode stores one Z
     * entry per reading, response mode one entry per timestamp and reading type from the meter
     * reading rows.
     */
    var dayValuesByMonth: LinkedHashMap<Int, List<ReadingEntry>?>? = null
    private var cumulative = false
    private var createdAt: Long = 0
    private var totalConsumption = 0f
    private var invoices: List<Consumption.ConsumptionInvoice>? = null
    private var deposits: List<Consumption.ConsumptionBBP>? = null
    private var addInfos: List<Consumption.ConsumptionAddInfo>? = null
    /**
     * Entry last appended or updated by a factory loop, so it ends as the entry of the last
     * processed reading.
     */
    private var currentPoint: ReadingEntry? = null
    /**
     * Month totals; fromResponse stores one entry per month and year, in order of each month's
     * first day row.
     */
    lateinit var consumptionMonthsValues: Array<ReadingEntry?>
    /**
     * In response mode, one entry per previous-period day row, in row order.
     */
    lateinit var consumptionDayPrevValues: Array<ReadingEntry?>
    /**
     * Day entries: local mode spreads them over 365 slots with gaps for skipped days, response
     * mode packs rows from index 0 into an array sized with extra trailing slots.
     */
    lateinit var consumptionDayValues: Array<ReadingEntry?>
    /**
     * Day entries without gaps, in row or reading order; the totals and lastRegularDayValue
     * iterate this array, not the gapped one.
     */
    lateinit var mConsumptionDayValuesOriginal: Array<ReadingEntry?>
    private var totalAmount = 0f
    /**
     * Monthly cost entries, assigned only by fromResponse; reading them on a local instance throws
     * because the lateinit is never set.
     */
    lateinit var consumptionMonthsCostsValues: Array<ReadingEntry?>
    /**
     * Absolute amounts of the advance-payment rows, assigned only by fromResponse.
     */
    lateinit var consumptionMonthsCostsAdvanceValues: Array<ReadingEntry?>
    private var beginDate: String? = null
    private var endDate: String? = null
    private var bbpCost: String? = null
    /**
     * Starts true; only fromSupplyPoint sets it to false.
     */
    private var usesResponse = true
    /**
     * These three are set by the L-row handling in fromResponse.
     */
    var hasLongValue = false
    var firstLongTimestamp: Long = 0
    var lastLongTimestamp: Long = 0

    fun hasLongValue(): Boolean {
        return hasLongValue
    }

    /**
     * Sums R-labelled days only. Response mode takes VERBR_VT when tariffVtNt is true and VERBR_NT
     * otherwise; local mode adds each entry's value, plus its consumption field (the reading's
     * valueNT) when tariffVtNt is false.
     */
    fun getConsumptionByTariff(tariffVtNt: Boolean): Float {
        var result = 0f
        if (!usesResponse) {
            for (entry in mConsumptionDayValuesOriginal) {
                if (entry != null) {
                    if (entry.label == "R") {
                        result += entry.value + (if (tariffVtNt) 0f else entry.consumption)
                    }
                }
            }
        } else {
            if (consumption!!.consumptionDayResults!!.size > 0) {
                for (scr in consumption!!.consumptionDayResults!!) {
                    if (scr!!.Vertyp == "R") {
                        val value = (if (tariffVtNt) scr.VERBR_VT!!.toFloat() else scr.VERBR_NT!!.toFloat())
                        result += value
                    }
                }
            }
        }
        return result
    }

    /**
     * Response mode sums Verbr over all day rows, whatever their label, and tags the result with
     * the last row's label and timestamp; returns null when there are no rows.
     */
    val lastDayTotal: ReadingEntry?
        get() {
            if (!usesResponse) {
                return lastRegularDayValue
            }
            var result: ReadingEntry? = null
            if (consumption!!.consumptionDayResults!!.size > 0) {
                var total = 0f
                for (scr in
                    consumption!!.consumptionDayResults!!) {
                    total += scr!!.Verbr!!.toFloat()
                }
                val scr =
                    consumption!!.consumptionDayResults?.get(consumption!!.consumptionDayResults!!.size - 1)!!
                result = ReadingEntry(total, scr.Vertyp, scr.getTimeStampValue())
            }
            return result
        }
    /**
     * Same total over the previous-period day rows; there is no local branch, so this needs a
     * response-built instance.
     */
    val lastPrevDayTotal: ReadingEntry?
        get() {
            var result: ReadingEntry? = null
            if (consumption!!.consumptionDayPrevResults!!.size > 0) {
                var total = 0f
                for (scr in
                    consumption!!.consumptionDayPrevResults!!) {
                    total += scr!!.Verbr!!.toFloat()
                }
                val scr =
                    consumption!!.consumptionDayPrevResults?.get(consumption!!.consumptionDayPrevResults!!.size - 1)!!
                result = ReadingEntry(total, scr.Vertyp, scr.getTimeStampValue())
            }
            return result
        }
    /**
     * Response mode sums Verbr of R rows only; local mode delegates to totalDayConsumption, where
     * every entry in the compact array is labelled R.
     */
    val regularConsumption: Float
        get() {
            if (!usesResponse) {
                return totalDayConsumption
            }
            var result = 0f
            if (consumption!!.consumptionDayResults!!.size > 0) {
                for (scr in
                    consumption!!.consumptionDayResults!!) {
                    if (scr!!.Vertyp == "R") {
                        result += scr.Verbr!!.toFloat()
                    }
                }
            }
            return result
        }
    /**
     * Local entries contribute value plus consumption (the NT part); response rows contribute
     * Verbr regardless of label.
     */
    val totalDayConsumption: Float
        get() {
            if (!usesResponse) {
                var result = 0f
                for (e in mConsumptionDayValuesOriginal) {
                    if (e != null) {
                        result += e.value + e.consumption
                    }
                }
                return result
            }
            var result = 0f
            if (consumption!!.consumptionDayResults!!.size > 0) {
                for (scr in
                    consumption!!.consumptionDayResults!!) {
                    result += scr!!.Verbr!!.toFloat()
                }
            }
            return result
        }
    val totalPrevDayConsumption: Float
        get() {
            if (!usesResponse) {
                return 0f
            }
            var result = 0f
            if (consumption!!.consumptionDayPrevResults!!.size > 0) {
                for (scr in
                    consumption!!.consumptionDayPrevResults!!) {
                    result += scr!!.Verbr!!.toFloat()
                }
            }
            return result
        }
    /**
     * Running sum of Verbr up to and including the first S row, returned with that row's label and
     * timestamp. Example: rows R 2, R 3, S 4 give 9 at the S row's time; without an S row the
     * result is null.
     */
    val summerRegularValue: ReadingEntry?
        get() {
            if (!usesResponse) {
                return lastRegularDayValue
            }
            if (consumption!!.consumptionDayResults!!.size > 0) {
                var result = 0f
                for (scr in
                    consumption!!.consumptionDayResults!!) {
                    result += scr!!.Verbr!!.toFloat()
                    if ("S" == scr.Vertyp) {
                        return ReadingEntry(result, scr.Vertyp, scr.getTimeStampValue())
                    }
                }
                return null
            }
            return null
        }
    /**
     * Local mode returns slot 0 of the day array, where the first reading always lands.
     */
    val firstDayValue: ReadingEntry?
        get() {
            if (!usesResponse) {
                return if (consumptionDayValues.size == 0) null else consumptionDayValues[0]
            }
            var result: ReadingEntry? = null
            if (consumption!!.consumptionDayResults!!.size > 0) {
                val scr = consumption!!.consumptionDayResults!![0]!!
                result = ReadingEntry(scr.Verbr!!.toFloat(), scr.Vertyp, scr.getTimeStampValue())
            }
            return result
        }
    val firstPrevDayValue: ReadingEntry?
        get() {
            if (!usesResponse) {
                return null
            }
            var result: ReadingEntry? = null
            if (consumption!!.consumptionDayPrevResults!!.size > 0) {
                val scr = consumption!!.consumptionDayPrevResults!![0]!!
                result = ReadingEntry(scr.Verbr!!.toFloat(), scr.Vertyp, scr.getTimeStampValue())
            }
            return result
        }
    /**
     * Uses the first bill-month row's amount, origin and end timestamp. After fromResponse its
     * origin reads S where the service sent C, because that loop rewrites the rows in place.
     */
    val firstBillMonthValue: ReadingEntry?
        get() {
            var result: ReadingEntry? = null
            if (consumption!!.consumptionBillMonthResults!!.size > 0) {
                val scr = consumption!!.consumptionBillMonthResults!![0]!!
                result = ReadingEntry(scr.Betrw!!.toFloat(), scr.Herkunft, scr.getToTimeStamp())
            }
            return result
        }
    /**
     * Adds values of non-null cost entries and stops after month + 1 of them. Example: month 2
     * adds entries 0, 1 and 2, breaking when iter reaches 2; null slots are skipped without
     * counting.
     */
    fun getCostUpTo(month: Int): Float {
        if (consumptionMonthsCostsValues.size == 0) {
            return 0f
        }
        var iter = 0
        var result = 0f
        for (e in consumptionMonthsCostsValues) {
            if (e != null) {
                result += e.value
                if (iter++ >= month) {
                    break
                }
            }
        }
        return result
    }

    /**
     * Sums all bill-month amounts, but only when there is at least one day row; otherwise it
     * returns 0.
     */
    val totalMonthCost: Float
        get() {
            var result = 0f
            if (consumption!!.consumptionDayResults!!.size > 0) {
                for (scr in
                    consumption!!.consumptionBillMonthResults!!) {
                    result += scr!!.Betrw!!.toFloat()
                }
            }
            return result
        }
    /**
     * Sums the advance-payment amounts with their sign as sent, unlike
     * consumptionMonthsCostsAdvanceValues, which stores absolute values.
     */
    val totalBbpCost: Float
        get() {
            var result = 0f
            if (consumption!!.consumptionBBPMonthResults!!.size > 0) {
                for (scr in
                    consumption!!.consumptionBBPMonthResults!!) {
                    result += scr!!.Betrw!!.toFloat()
                }
            }
            return result
        }
    fun setAddInfos(addInfos: List<Consumption.ConsumptionAddInfo>?) {
        this.addInfos = addInfos
    }

    fun setDeposits(deposits: List<Consumption.ConsumptionBBP>?) {
        this.deposits = deposits
    }

    fun setInvoices(invoices: List<Consumption.ConsumptionInvoice>?) {
        this.invoices = invoices
    }

    fun setPrevMonthsValues(monthsValues: Array<ReadingEntry?>) {}

    /**
     * Response mode parses beginDate with DateUtils2.parseMillis; local mode uses the first day
     * entry's timestamp, or 0 when there is none.
     */
    val beginTimestamp: Long get() {
        return if (usesResponse) DateUtils2.parseMillis(beginDate) else firstTimestampOrZero
    }

    private val firstTimestampOrZero: Long
        private get() = if (firstDayValue != null) firstDayValue!!.timestamp else 0

    /**
     * Local mode returns the last slot of the compact array, since all local entries are labelled
     * R; that slot is null when readings past the 365-slot range were not stored. Response mode
     * scans for the last non-null R entry.
     */
    val lastRegularDayValue: ReadingEntry?
        get() {
            if (!usesResponse) {
                return if (mConsumptionDayValuesOriginal.size == 0) null else mConsumptionDayValuesOriginal[mConsumptionDayValuesOriginal.size - 1]
            }
            var lastValue: ReadingEntry? = null
            for (value in mConsumptionDayValuesOriginal) {
                if (null != value && "R" == value.label) {
                    lastValue = value
                }
            }
            return lastValue
        }

    /**
     * Counts entries before the first S label, starting from -1, so it yields the index of the
     * entry just before it. Example: labels R, R, S give 1. If the first entry is S, the result is
     * clamped to 0. If there is no S, it returns the last index.
     */
    val firstSIndex: Int get() {
        var i = -1
        for (e in consumptionMonthsValues) {
            if (e?.label == "S") {
                break
            }
            i++
        }
        return if (i >= 0) i else 0
    }

    /**
     * Local mode falls back to Long.MAX_VALUE when there is no last regular day, so the range
     * stays open-ended.
     */
    val endTimestamp: Long
        get() = if (usesResponse) DateUtils2.parseMillis(endDate) else lastTimestampOrMax

    private val lastTimestampOrMax: Long
        private get() = if (lastDayTotal != null) lastDayTotal!!.timestamp else Long.MAX_VALUE

    companion object factory {
        /**
         * Builds a local-mode history from the supply point's stored readings, assuming they come
         * in date order. Each reading adds a cumulative Z entry to its month list and a
         * daily-difference R entry to the day arrays.
         */
        fun fromSupplyPoint(supplyPoint: SupplyPoint): ConsumptionHistory {
            val consumption = ConsumptionHistory()
            consumption.dayValuesByMonth = LinkedHashMap()
            consumption.consumptionMonthsValues = arrayOfNulls(12)
            consumption.usesResponse = false
            val cal = Calendar.getInstance()
            cal.timeInMillis = supplyPoint.registrationDate
            cal.get(Calendar.MONTH)
            // Pre-creates all twelve month lists, so the lookups below always find an existing
            // list.
            for (i in 0..11) {
                consumption.dayValuesByMonth!![i] = ArrayList()
                consumption.consumptionMonthsValues[i] = ReadingEntry(0f, "", 0)
            }
            var lastTimestamp = 0L
            val months = LinkedHashMap<String, ReadingEntry>()
            val readings = Reading.getForSupplyPoint(supplyPoint)
            // One slot per day of a year; readings that would land past slot 364 are dropped from
            // both day arrays.
            consumption.consumptionDayValues = arrayOfNulls(365)
            consumption.mConsumptionDayValuesOriginal = arrayOfNulls(readings.size)
            consumption.consumptionDayPrevValues = arrayOfNulls(365)
            var originalIndex = 0
            var dayIndex = 0
            for (reading in readings) {
                val c = Calendar.getInstance()
                c.timeInMillis = reading.date
                val currentRegMonth = c[Calendar.MONTH]
                // A new meter starts at 0. The first reading counts its whole value. Later
                // readings take the difference from the previous reading. Example: 120 then 135
                // gives 15.
                val todayAmount = if (reading.isNewMeter) {
                    0f
                } else if (originalIndex == 0) {
                    reading.values
                } else {
                    reading.values - readings[originalIndex - 1].values
                }
                println("consumption: $todayAmount")
                consumption.totalConsumption = consumption.totalConsumption + todayAmount
                val d: List<ReadingEntry>? = if (consumption.dayValuesByMonth!!.containsKey(currentRegMonth))
                    consumption.dayValuesByMonth!![currentRegMonth]
                else
                    ArrayList()
                // The Z entry keeps the cumulative reading, its NT value in consumption and its
                // base value in initialValue, plus a link to the reading itself.
                val readingEntry = ReadingEntry(reading.values, "Z", reading.date)
                readingEntry.consumption = reading.valueNT
                readingEntry.initialValue = reading.value
                readingEntry.reading = reading
                (d!! as ArrayList<ReadingEntry>).add(readingEntry)
                consumption.dayValuesByMonth!![currentRegMonth] = d
                consumption.currentPoint = readingEntry
                val m = ReadingEntry(todayAmount, "R", reading.date)
                m.consumption = reading.valueNT
                m.initialValue = reading.value
                val daysBetween = DateUtils2.daysBetween(c.timeInMillis, lastTimestamp)
                // skip ahead over the days between two readings
                if (dayIndex > 0 && daysBetween > 1) {
                    dayIndex += daysBetween
                }
                lastTimestamp = c.timeInMillis
                // Both indexes advance only when a slot exists, so the compact array keeps reading
                // order without gaps.
                if (dayIndex < consumption.consumptionDayValues.size) {
                    consumption.consumptionDayValues[dayIndex] = m
                    consumption.mConsumptionDayValuesOriginal[originalIndex] = m
                    dayIndex++
                    originalIndex++
                }
            }
            consumption.consumptionMonthsValues = months.values.toTypedArray<ReadingEntry?>()
            return consumption
        }

        /**
         * Builds a response-mode history from the first result of the response. It copies totals
         * and dates, then builds day, previous-day, monthly, cost and advance arrays, and merges
         * the meter reading rows into the month lists.
         */
        fun fromResponse(`object`: ConsumptionResponse, cumulative: Boolean, createdAt: Long): ConsumptionHistory {
            val consumption = `object`.d!!.results!![0]
            val consumptionHistory = ConsumptionHistory()
            consumptionHistory.consumption = consumption
            consumptionHistory.cumulative = cumulative
            consumptionHistory.createdAt = createdAt
            // BetwrtTotal must be present because of the !!, while a missing VerbrTotal falls back
            // to 0.
            consumptionHistory.totalAmount = `object`.getResults()!![0].BetwrtTotal!!.toFloat()
            consumptionHistory.totalConsumption = if (`object`.getResults()!![0].VerbrTotal != null) `object`.getResults()!![0].VerbrTotal!!.toFloat() else 0f
            consumptionHistory.beginDate = `object`.getResults()!![0].Begabrpe
            consumptionHistory.endDate = `object`.getResults()!![0].Endabrpe
            consumptionHistory.bbpCost = `object`.getResults()!![0].BETRW_BBP_FAEL
            val months = LinkedHashMap<String, ReadingEntry>()
            val monthsPrev = LinkedHashMap<String, ReadingEntry>()
            val currentYear = LinkedHashMap<Int, List<ReadingEntry>?>()
            consumptionHistory.dayValuesByMonth = currentYear
            var firstRegDay = 0
            if (consumption.consumptionDayResults!!.size > 0) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = consumption.consumptionDayResults!![0]!!.getTimeStampValue()
                firstRegDay = calendar.get(Calendar.DAY_OF_MONTH)
            }
            // The day array gets as many extra slots as the first row's day of month. Example: 20
            // rows starting on the 5th give 25 slots, and rows fill indexes 0 to 19.
            val regCount: Int = firstRegDay + consumption.consumptionDayResults!!.size
            val prevRegCount: Int = consumption.consumptionDayPrevResults!!.size
            consumptionHistory.consumptionDayValues = arrayOfNulls(regCount)
            consumptionHistory.mConsumptionDayValuesOriginal = arrayOfNulls(consumption.consumptionDayResults!!.size)
            consumptionHistory.consumptionDayPrevValues = arrayOfNulls(prevRegCount)
            var iter = 0
            var iter2 = 0
            var lastTag: String? = null
            var maxMonth = -1
            for (result in consumption.consumptionDayResults!!) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = result!!.getTimeStampValue()
                // Key is the zero-based month and the year joined by an underscore, so the same
                // month in different years stays separate.
                val currentRegMonth: String = cal[Calendar.MONTH].toString() + "_" + cal[Calendar.YEAR]
                if (maxMonth == -1) {
                    maxMonth = cal[Calendar.MONTH]
                }
                // A month entry accumulates Verbr, keeps the label of the month's first row and
                // takes the latest row's timestamp. Example: R 1.5 then S 2.0 in one month give
                // 3.5 labelled R.
                val dayAmount = if (months.containsKey(currentRegMonth))
                    months[currentRegMonth]!!.value
                else
                    0f
                val prevDayAmount = if (months.containsKey(currentRegMonth))
                    months[currentRegMonth]!!.label
                else
                    result.Vertyp
                val readingEntry = ReadingEntry(dayAmount + result.Verbr!!.toFloat(), prevDayAmount, result.getTimeStampValue())
                months[currentRegMonth] = readingEntry
                if (iter < regCount) {
                    consumptionHistory.consumptionDayValues[iter] = ReadingEntry(result.Verbr!!.toFloat(), result.Vertyp, result.getTimeStampValue())
                    iter++
                }
                consumptionHistory.mConsumptionDayValuesOriginal[iter2++] = ReadingEntry(result.Verbr!!.toFloat(), result.Vertyp, result.getTimeStampValue())
                // firstLongTimestamp is set on the first L row and reset on any L row that
                // directly follows an R row. Example: R, L(t1), L(t2), R, L(t3) ends with both
                // first and last at t3.
                if ("L" == result.Vertyp) {
                    consumptionHistory.hasLongValue = true
                    if (consumptionHistory.firstLongTimestamp == 0L || "R" == lastTag) {
                        consumptionHistory.firstLongTimestamp = result.getTimeStampValue()
                    }
                    consumptionHistory.lastLongTimestamp = result.getTimeStampValue()
                }
                lastTag = result.Vertyp
            }
            // LinkedHashMap keeps months in first-insertion order even when their entries are
            // replaced.
            consumptionHistory.consumptionMonthsValues = months.values.toTypedArray<ReadingEntry?>()
            iter = 0
            for (result in consumption.consumptionDayPrevResults!!) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = result!!.getTimeStampValue()
                val currentRegMonth: String = cal[Calendar.MONTH].toString() + "_" + cal[Calendar.YEAR]
                val dayAmount = if (monthsPrev.containsKey(currentRegMonth))
                    monthsPrev[currentRegMonth]!!.value
                else
                    0f
                // Unlike the current period, each previous-period month entry takes the label of
                // its latest row.
                val readingEntry = ReadingEntry(dayAmount + result.Verbr!!.toFloat(), result.Vertyp, result.getTimeStampValue())
                monthsPrev[currentRegMonth] = readingEntry
                if (iter < prevRegCount) {
                    consumptionHistory.consumptionDayPrevValues[iter++] = ReadingEntry(result.Verbr!!.toFloat(), result.Vertyp, result.getTimeStampValue())
                }
            }
            consumptionHistory.setPrevMonthsValues(monthsPrev.values.toTypedArray<ReadingEntry?>())
            val monthsCosts = LinkedHashMap<String, ReadingEntry>()
            val billMonthResults = consumption.consumptionBillMonthResults!!
            consumptionHistory.consumptionMonthsCostsValues = arrayOfNulls(billMonthResults.size)
            for (result in billMonthResults) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = result!!.getToTimeStamp()
                val currentRegMonth: String = cal[Calendar.MONTH].toString() + "_" + cal[Calendar.YEAR]
                // Rewrites the origin on the response row itself, so later readers of consumption
                // also see S.
                if ("C" == result.Herkunft) {
                    result.Herkunft = "S"
                }
                // Only the first L row of a month is kept, relabelled R; any later non-L row of
                // that month replaces it, and L rows after a non-L row are ignored.
                if ("L" == result.Herkunft) {
                    "Cost L Value " + result.Betrw
                    if (!monthsCosts.containsKey(currentRegMonth)) {
                        val readingEntry = ReadingEntry(result.Betrw!!.toFloat(), "R", result.getToTimeStamp())
                        monthsCosts[currentRegMonth] = readingEntry
                    }
                } else {
                    val readingEntry = ReadingEntry(result.Betrw!!.toFloat(), result.Herkunft, result.getToTimeStamp())
                    monthsCosts[currentRegMonth] = readingEntry
                }
                // Replaces the row-sized array with one entry per month; with no bill rows, the
                // empty array allocated above stays.
                consumptionHistory.consumptionMonthsCostsValues = monthsCosts.values.toTypedArray<ReadingEntry?>()
            }
            iter = 0
            val bbpMonthResults = consumption.consumptionBBPMonthResults!!
            consumptionHistory.consumptionMonthsCostsAdvanceValues = arrayOfNulls(bbpMonthResults.size)
            for (result in bbpMonthResults) {
                consumptionHistory.consumptionMonthsCostsAdvanceValues[iter++] =
                    ReadingEntry(Math.abs(result!!.Betrw!!.toFloat()), result.Vertyp, result.getToTimeStamp())
            }
            // Merges meter reading rows into the month lists, pairing rows that share a timestamp
            // and reading type into one entry.
            for (result in consumption.consumptionABLListSetResult!!) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = result!!.getTimeStampValue()
                val currentRegMonth: Int = cal[Calendar.MONTH]
                val currentCounter = result.Zwstand!!.toFloat()
                val d: List<ReadingEntry>? =
                    if (consumptionHistory.dayValuesByMonth!!.containsKey(currentRegMonth))
                        consumptionHistory.dayValuesByMonth!![currentRegMonth]
                    else
                        ArrayList()
                var prevRec = findPoint(d, result.getTimeStampValue(), result.Abltyp)
                if (null == prevRec) {
                    prevRec = ReadingEntry(currentCounter, result.Abltyp, result.getTimeStampValue())
                    (d!! as ArrayList<ReadingEntry>).add(prevRec)
                }
                // NT rows fill consumption and VT rows fill initialValue, and value is recomputed
                // as their sum each time. Example: VT 100 then NT 40 end with value 140.
                if ("NT" == result.Zwart) {
                    prevRec.consumption = currentCounter
                    prevRec.value = currentCounter + prevRec.initialValue
                } else {
                    prevRec.initialValue = currentCounter
                    prevRec.value = currentCounter + prevRec.consumption
                }
                consumptionHistory.dayValuesByMonth!![currentRegMonth] = d
                consumptionHistory.currentPoint = prevRec
            }
            consumptionHistory.setInvoices(consumption.consumptionInvoices)
            consumptionHistory.setDeposits(consumption.consumptionDeposits)
            consumptionHistory.setAddInfos(consumption.consumptionAddInfoSet)
            return consumptionHistory
        }

        /**
         * Linear search for the first entry matching both timestamp and label; rec must be
         * non-null.
         */
        fun findPoint(rec: List<ReadingEntry>?, timestamp: Long, label: String?): ReadingEntry? {
            for (point in rec!!) {
                if (point.timestamp == timestamp && point.label == label) {
                    return point
                }
            }
            return null
        }
    }
}
