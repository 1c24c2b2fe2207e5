/*
 * Checks how ConsumptionDetails builds monthly reading lists from a parsed sensor-mix response and
 * from locally stored readings. millis() clears the Calendar so unset fields are zero, and it
 * takes a zero-based month. row() writes one JSON result with the server's "/Date(ms)/" form, and
 * sensorMix() wraps the rows in the response shape for Gson. The last argument of fromSensorMix is
 * the current time, which decides how many month pages there are.
 */
package app.consumption

import com.google.gson.Gson
import cz.mitabex.innosvet.api.Response.SensorMixSetResponse
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsumptionDetailsTest {

    private fun millis(month: Int, day: Int, hour: Int = 10) =
        Calendar.getInstance().apply { clear(); set(2024, month, day, hour, 0) }.timeInMillis

    private fun row(date: Long, type: String, zwart: String, state: String, extra: String = "") =
        """{"DATUM":"/Date($date)/","ABLTYP":"$type","ZWART":"$zwart","ZWSTAND":"$state"$extra}"""

    private fun sensorMix(vararg rows: String) =
        Gson().fromJson("""{"d":{"results":[${rows.joinToString(",")}]}}""", SensorMixSetResponse::class.java)

    @Test
    fun sensorRowsAreGroupedByMonthWithTheTariffsOfOneReadingMerged() {
        val details = ConsumptionDetails.fromSensorMix(sensorMix(
            row(millis(0, 10), "S", "VT", "100", ""","VERBR":"3.5""""), row(millis(0, 10), "S", "NT", "40"),
            row(millis(0, 20), "Z", "VT", "120"), row(millis(0, 20), "Z", "NT", "50"),
            row(millis(2, 5), "D", "VT", "150")), millis(3, 15))

        val months = details.getReadingsByMonth()
        // Month keys are the zero-based month, an underscore, then the year.
        assertEquals(setOf("0_2024", "2_2024"), months.keys)
        assertEquals(2, months["0_2024"]!!.size)
        val sensor = months["0_2024"]!!.first { it.label == "S" }
        // The VT and NT rows of one reading merge into a single entry: VT 100 becomes
        // initialValue, NT 40 becomes consumption, and value is their sum, 140. VERBR is carried
        // over as the note.
        assertEquals(listOf(100f, 40f, 140f), listOf(sensor.initialValue, sensor.consumption, sensor.value))
        assertEquals("3.5", sensor.note)
        assertTrue(details.hasTwoTariffs())
        // January to April (the month of now): four pages, opened from the earliest reading
        assertEquals(4, details.monthCount)
        // The earliest reading, the S entry, is the start reading.
        assertSame(sensor, details.startReading)
        assertEquals(millis(2, 5), details.getLatestReading()!!.timestamp)
        // A query at 18:00 finds the Z reading from 10:00 on the same day, with 120 + 50 = 170; a
        // day without a reading gives null.
        assertEquals(170f, details.readingForDate(millis(0, 20, 18))!!.value)
        assertNull(details.readingForDate(millis(1, 1)))
    }

    @Test
    fun singleTariffFlagsAndAnEmptyHistory() {
        val details = ConsumptionDetails.fromSensorMix(sensorMix(
            row(millis(4, 2), "I", "VT", "80", ""","SCHAEKZ":true,"ACTIVATION":true""")), millis(4, 3))
        val entry = details.getLatestReading()!!
        assertFalse(details.hasTwoTariffs())
        // An "I" row with SCHAEKZ and ACTIVATION set has all three flags true, and a VT-only
        // history counts as single tariff.
        assertEquals(listOf(true, true, true), listOf(entry.isEstimated, entry.isPending, entry.isCorrected))
        // The reading and "now" fall in the same month, so there is one page.
        assertEquals(1, details.monthCount)

        val empty = ConsumptionDetails.fromSensorMix(sensorMix(), millis(4, 3))
        // An empty result gives zero pages and no start or latest reading.
        assertEquals(0, empty.monthCount)
        assertNull(empty.startReading)
        assertNull(empty.getLatestReading())
    }

    @Test
    fun localReadingsAreCustomerReadingsThatKeepTheirStoredReading() {
        // save() and the second save() persist the point and its reading, so forSupplyPoint can
        // load them.
        val point = SupplyPoint().apply { setHasNT(true); save() }
        val reading = Reading(point).apply { date = millis(5, 1); value = 300f; valueNT = 20f; save() }

        val details = ConsumptionDetails.forSupplyPoint(point)

        val entry = details.getReadingsByMonth()["5_2024"]!!.single()
        assertEquals("Z", entry.label)
        // Local readings are labelled Z and sum the two tariffs: 300 + 20 = 320. The entry keeps
        // the stored Reading itself, and the point's NT flag makes the details two-tariff.
        assertEquals(320f, entry.value)
        assertEquals(reading.id, entry.reading!!.id)
        assertTrue(details.hasTwoTariffs())
    }
}
