/*
 * Checks how ConsumptionHistory.fromResponse sums day, bill and meter rows parsed from one JSON
 * result. history() builds a single result spanning the whole year, with empty sets except the
 * ones a test fills in. day() sets Verbr and VERBR_VT to the same amount and VERBR_NT to 1, which
 * makes the tariff sums easy to trace.
 */
package app.consumption

import com.google.gson.Gson
import cz.mitabex.innosvet.api.Response.ConsumptionResponse
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsumptionHistoryTest {

    private fun date(month: Int, day: Int) =
        "/Date(${Calendar.getInstance().apply { clear(); set(2024, month, day, 10, 0) }.timeInMillis})/"

    private fun day(month: Int, day: Int, type: String, amount: String) =
        """{"Date":"${date(month, day)}","Vertyp":"$type","Verbr":"$amount","VERBR_VT":"$amount","VERBR_NT":"1"}"""

    private fun history(days: String = "", bills: String = "", readings: String = "") = ConsumptionHistory.fromResponse(Gson().fromJson(
        """{"d":{"results":[{"BetwrtTotal":"0","Begabrpe":"${date(0, 1)}","Endabrpe":"${date(11, 31)}",
        "ZConsumptionDayActSet":{"results":[$days]},"ZConsumptionDayPrevSet":{"results":[]},
        "ZConsumptionBillMonthSet":{"results":[$bills]},"ZConsumptionBBPMonthSet":{"results":[]},
        "ZConsumptionABLListSet":{"results":[$readings]}}]}}""", ConsumptionResponse::class.java), false, 0)

    @Test
    fun dayResultsAddUpPerMonthAndMarkTheLastLongRun() {
        val history = history(listOf(day(0, 30, "R", "10"), day(0, 31, "R", "5"), day(1, 1, "L", "7"),
            day(1, 2, "R", "3"), day(1, 3, "L", "2"), day(1, 4, "L", "1")).joinToString(","))

        // a month keeps the type of its first day and sums its days
        val months = history.consumptionMonthsValues.map { it!!.label to it.value }
        // January is R with 10 + 5 = 15; February starts with an L day, so it is L with 7 + 3 + 2
        // + 1 = 13.
        assertEquals(listOf("R" to 15f, "L" to 13f), months)
        // Only R days count as regular: 10 + 5 + 3 = 18. All six days together total 28.
        assertEquals(18f, history.regularConsumption)
        assertEquals(28f, history.totalDayConsumption)
        assertEquals(18f, history.getConsumptionByTariff(true))
        // Tariff sums also take only R days: VT is 18, and NT is three days of 1, giving 3.
        assertEquals(3f, history.getConsumptionByTariff(false))
        // an L run that follows an R starts the long period again
        assertTrue(history.hasLongValue)
        // The final L run after the R day at index 3 spans indexes 4 and 5; the earlier L day at
        // index 2 is not counted as long.
        assertEquals(history.consumptionDayValues[4]!!.timestamp, history.firstLongTimestamp)
        assertEquals(history.consumptionDayValues[5]!!.timestamp, history.lastLongTimestamp)
    }

    @Test
    fun monthCostsPreferOtherOriginsOverLAndSumUpToAMonth() {
        fun bill(month: Int, origin: String, amount: String) = """{"Bis":"${date(month, 28)}","Herkunft":"$origin","Betrw":"$amount"}"""
        val history = history(bills = listOf(bill(0, "L", "100"), bill(0, "R", "120"), bill(1, "R", "90"),
            bill(1, "L", "50"), bill(2, "C", "30")).joinToString(","))

        // In January R's 120 wins over L's 100, and in February R's 90 wins over L's 50. The
        // single C row in March appears labelled S.
        assertEquals(listOf("R" to 120f, "R" to 90f, "S" to 30f), history.consumptionMonthsCostsValues.map { it!!.label to it.value })
        // getCostUpTo includes the month index given: 120 + 90 = 210.
        assertEquals(210f, history.getCostUpTo(1))
    }

    @Test
    fun meterRowsOfOneReadingMergeIntoOneEntry() {
        fun row(zwart: String, state: String) = """{"Date":"${date(3, 2)}","Abltyp":"Z","Zwart":"$zwart","Zwstand":"$state"}"""
        val history = history(readings = row("VT", "1000") + "," + row("NT", "400"))

        // dayValuesByMonth is keyed by zero-based month, so index 3 holds the merged reading: VT
        // 1000, NT 400, and value 1400.
        val entry = history.dayValuesByMonth!![3]!!.single()
        assertEquals(listOf(1000f, 400f, 1400f), listOf(entry.initialValue, entry.consumption, entry.value))
    }
}
