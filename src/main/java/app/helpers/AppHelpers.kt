/*
 * Extension helpers for Fragment, Toolbar and String, plus one alias check. The String helpers
 * turn server values into display text: amounts go through ValueFormatter.parseDecimal and
 * formatCurrency, and "/Date(...)/" timestamps go through DateUtils2.parseMillis and a
 * ValueFormatter date or time pattern. None of them keep state, so they can be called in any
 * order.
 */
package app.helpers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import cz.mitabex.innosvet.R
import java.math.BigDecimal
import kotlin.math.absoluteValue

/**
 * Opens the dialer with the number prefilled in a "tel:" URI. If no activity handles the intent,
 * nothing happens and nothing is reported.
 */
fun Fragment.tryDial(number: String) {
    try {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    } catch (ignored: ActivityNotFoundException) {
    }
}

/**
 * Only direct children of the toolbar that are AppCompatTextView get their compound drawables
 * removed.
 */
fun Toolbar.removeMenuDrawables() {
    for (view in children) {
        if (view is AppCompatTextView) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }
}

/**
 * Sets the padding before the left drawable is set, for the same direct AppCompatTextView
 * children.
 */
fun Toolbar.refreshDrawables() {
    for (view in children) {
        if (view is AppCompatTextView) {
            view.compoundDrawablePadding = view.resources.getDimensionPixelSize(R.dimen.quantum)
            view.setDrawableLeft(R.drawable.ic_sensor)
        }
    }
}

fun String.isE2() = this == "E2"

/**
 * Accepts the digit zero as well as the letter O.
 */
fun String.isO2() = this == "O2" || this == "02"


/**
 * Drops the sign before formatting, so "-150,5" gives 150.5 and then "150,50 Kč", with a
 * non-breaking space before the currency.
 */
fun String.formatSignedAmount(): String {
    return ValueFormatter.formatCurrency(ValueFormatter.parseDecimal(this).absoluteValue) + "\u00A0Kč"
}

fun String.formatAmountCzk(): String {
    return ValueFormatter.formatCurrency(ValueFormatter.parseDecimal(this)) + "\u00A0Kč"
}

/**
 * A null string parses to 0, and so does any timestamp at or before the epoch; both give an empty
 * string.
 */
fun String?.formatDateOrEmpty(): String {
    val d = DateUtils2.parseMillis(this)

    if (d > 0) {
        return ValueFormatter.formatLongDate(d)
    }

    return ""
}

fun String.toCentsString(): String {
    val dec = ValueFormatter.parseDecimal(this)
    // Builds the BigDecimal from the Float's text form, so the multiply does not carry binary
    // float noise. For example, "12,5" becomes 12.5, then 1250, then "1250". toInt drops any
    // fraction of a cent.
    val bigDec = BigDecimal(dec.toString())

    return bigDec.multiply(BigDecimal(100)).toInt().toString()

}


/**
 * Has no guard for a zero result, so an unparsable null-free value formats the epoch day.
 */
fun String.formatIsoFromString() : String {
    return ValueFormatter.formatIsoDate(DateUtils2.parseMillis(this))
}

fun String.parseTimestamp(): Long {
    return DateUtils2.parseMillis(this)
}

/**
 * Same guard as formatDateOrEmpty, but the output uses the H:mm pattern.
 */
fun String?.formatTimeOrEmpty(): String {
    val d = DateUtils2.parseMillis(this)

    if (d > 0) {
        return ValueFormatter.formatTime(d)
    }
    return ""
}
