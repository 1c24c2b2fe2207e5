/*
 * Checks the app's number and date formatting, the server date parsing, the period arithmetic and
 * the form validators against fixed inputs. millis() takes a one-based month and zeroes the
 * milliseconds, so parsed and built times compare exactly. Robolectric provides the Android
 * classes the formatters use.
 */
package app.helpers

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormattingAndValidationTest {
    private fun millis(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0) =
        Calendar.getInstance().apply { set(year, month - 1, day, hour, minute, second); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Test
    fun amountsAreShownInCzechCrowns() {
        // Whole amounts show no decimals, fractional ones show two, and thousands are grouped with
        // a non-breaking space.
        assertEquals("1\u00A0234", ValueFormatter.formatCurrency(1234f))
        assertEquals("1\u00A0234,50", ValueFormatter.formatCurrency(1234.5f))
        assertEquals("1 234,5", ValueFormatter.formatDecimal(1234.5f, 1))
        // formatAmount with true rounds 2.5 up to 3.
        assertEquals("3", ValueFormatter.formatAmount(2.5f, true))
        // formatSignedAmount drops the minus sign and appends the crown symbol after a
        // non-breaking space.
        assertEquals("150,50\u00A0Kč", "-150,5".formatSignedAmount())
        assertEquals("1\u00A0234,50\u00A0Kč", "1234,5".formatAmountCzk())
        // toCentsString removes the decimal comma, so 12,34 becomes 1234.
        assertEquals("1234", "12,34".toCentsString())
    }

    @Test
    fun serverDatesAreParsedAndShown() {
        val time = 1495613053480L
        // The offset after the milliseconds is ignored; the result is the number before it, and
        // null gives 0.
        assertEquals(time, DateUtils2.parseMillis("/Date(1495613053480+0200)/"))
        assertEquals(0L, DateUtils2.parseMillis(null))
        assertEquals("", null.formatDateOrEmpty())
        assertEquals(ValueFormatter.formatLongDate(time), "/Date(1495613053480)/".formatDateOrEmpty())

        assertEquals(millis(2018, 1, 28, 13, 25, 50), DateUtils2.parseIsoDateTime("2018-01-28T13:25:50").timeInMillis)
        // parseIsoDateTime accepts a one-digit hour and also missing seconds.
        assertEquals(millis(2018, 1, 28, 1, 25, 50), DateUtils2.parseIsoDateTime("2018-01-28T1:25:50").timeInMillis)
        assertEquals(millis(2018, 1, 28, 13, 25), DateUtils2.parseIsoDateTime("2018-01-28T13:25").timeInMillis)
        assertEquals(millis(2018, 1, 28), DateUtils2.parseDottedDate("28.01.2018").timeInMillis)

        // The long form drops the month's leading zero, while the dotted form keeps it; formatTime
        // gives no leading zero on the hour.
        assertEquals("28.\u00A03.\u00A02018", ValueFormatter.formatLongDate(millis(2018, 3, 28)))
        assertEquals("28.01.2018", ValueFormatter.formatDotDate(millis(2018, 1, 28)))
        assertEquals("2018-01-28", ValueFormatter.formatIsoDate(millis(2018, 1, 28)))
        assertEquals("28.3.", ValueFormatter.formatShortDate(millis(2018, 3, 28)))
        assertEquals("9:05", ValueFormatter.formatTime(millis(2018, 3, 28, 9, 5)))
    }

    @Test
    fun periodsAreCountedInWholeDaysAndCalendarMonths() {
        // Going from the last day of one month to the first of the next counts as one calendar
        // month.
        assertEquals(1, DateUtils2.monthsBetween(millis(2018, 1, 31), millis(2018, 2, 1)))
        // Thirty-six hours passed in reverse order still give 1 whole day.
        assertEquals(1, DateUtils2.daysBetween(millis(2018, 1, 2, 12), millis(2018, 1, 1)))
        assertTrue(DateUtils2.isSameDay(millis(2018, 1, 1, 0), millis(2018, 1, 1, 23)))
        // The 15th is not after 15, but the 16th is.
        assertFalse(DateUtils2.isDayOfMonthAfter15(millis(2018, 1, 15)))
        assertTrue(DateUtils2.isDayOfMonthAfter15(millis(2018, 1, 16)))
    }

    @Test
    fun formInputIsValidated() {
        assertTrue(Validators.isValidEmail("jan.novak@example.cz"))
        // A one-letter top-level domain, a double dot and a non-ASCII local part are all rejected.
        assertFalse(Validators.isValidEmail("jan.novak@example.c"))
        assertFalse(Validators.isValidEmail("jan..novak@example.cz"))
        assertFalse(Validators.isValidEmail("jan.nováček@example.cz"))
        // Czech letters, digits, commas, hyphens and "!" are accepted; angle brackets are not.
        assertTrue(Validators.isSafeText("Dům 12, Brno-střed!"))
        assertFalse(Validators.isSafeText("<script>"))
    }
}
