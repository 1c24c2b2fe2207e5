package app.helpers

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object ValueFormatter {
    /**
     * Returns 2018-01-28
     * @param millis timestamp
     * @return String
     */
    fun formatIsoDate(millis: Long): String {
        // A new SimpleDateFormat is built on every call because instances are not thread-safe. It
        // uses the device locale and time zone.
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(Date(millis))
    }

    /**
     * Returns 28.01.2018
     * @param millis timestamp
     * @return String
     */
    fun formatDotDate(millis: Long): String {
        val format = SimpleDateFormat("dd.MM.yyyy")
        return format.format(Date(millis))
    }

    /**
     * Returns 28. 3. 2018
     * @param date string in "2018-01-28T13:25:50"
     * @return String
     */
    fun formatDateString(date: String): String {
        val calendar = DateUtils2.parseIsoDateTime(date)
        return formatLongDate(calendar.timeInMillis)
    }


    /**
     * Returns 28. 3. 2018
     * @param date timestamp
     * @return String
     */
    fun formatLongDate(date: Long): String {
        // Non-breaking spaces keep the date on one line. For example, 28 March 2018 gives "28. 3.
        // 2018".
        val format = SimpleDateFormat("d.\u00A0M.\u00A0yyyy")
        return format.format(Date(date))
    }


    /**
     * Returns 28.3.
     * @param date timestamp
     * @return String
     */
    fun formatShortDate(date: Long): String {
        val format = SimpleDateFormat("d.M.")
        return format.format(Date(date))
    }

    /**
     * Formats decimal currency value with 2 decimal places
     * @param amount Currency value
     * @return Formatted string with non breaking space as group separator
     */
    fun formatCurrency(amount: Float): String {
        // The Czech locale gives a comma as the decimal separator. The grouping separator is
        // replaced with a non-breaking space so the amount never wraps.
        val format = NumberFormat.getInstance(Locale("cs")) as DecimalFormat

        val symbols = format.getDecimalFormatSymbols()
        symbols.setGroupingSeparator('\u00A0')
        format.setDecimalFormatSymbols(symbols)
        format.maximumFractionDigits = 2

        // Whole amounts print with no decimals and all others with exactly two. For example, 1234f
        // gives "1 234" and 1234.5f gives "1 234,50".
        if (amount != amount.roundToInt().toFloat()) {
            format.minimumFractionDigits = 2
        }

        return format.format(amount.toDouble())
    }

    /**
     * Formats decimal currency value with N decimal places
     * @param amount Decimal value
     * @return Formatted string with whitespace as group separator
     */
    fun formatDecimal(amount: Float, decimalPlaces: Int): String {
        val format = NumberFormat.getInstance(Locale("cs")) as DecimalFormat
        val symbols = format.getDecimalFormatSymbols()
        // This uses a plain space, unlike formatCurrency, so a long value can wrap. For example,
        // (1234.5f, 1) gives "1 234,5".
        symbols.setGroupingSeparator(' ')
        format.setDecimalFormatSymbols(symbols)

        format.maximumFractionDigits = decimalPlaces
        format.minimumFractionDigits = decimalPlaces
        return format.format(amount.toDouble())
    }

    fun formatAmount(amount: Float, round: Boolean): String {
        // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
        return if (!round) formatCurrency(amount) else formatCurrency(Math.round(amount).toFloat())
    }

    /**
     * Formats time in millis into H:mm format
     * @param millis timestamp
     * @return Formatted time string in H:mm format
     */
    fun formatTime(millis: Long): String {
        val format = SimpleDateFormat("H:mm")
        return format.format(Date(millis))
    }


    fun parseDecimal(number: String?): Float {
        // Null or empty input gives 0. A comma is accepted as the decimal separator, so "12,5"
        // gives 12.5. Any other non-numeric text throws NumberFormatException.
        return if (number == null || number.isEmpty()) {
            0f
        } else number.replace(",", ".").toFloat()
    }
}
