/*
 * The status code is resolved once, in the constructor, into a label, a colour resource id and a
 * raw ARGB value. label(), colorRes() and createBackground() only read that triple, and
 * createBackground() needs no Context.
 */
package app.formatters

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import cz.mitabex.innosvet.R

/**
 * Label and colour of a bill's or payment's status code. "N" codes are amounts owed: C not yet
 * due, D overdue, U paid, S in a payment agreement, "+" partly paid. "P" codes are overpayments
 * (V returned), and "PA" is a payment still being processed. Any other code is shown as it is.
 */
class PaymentStatusFormatter(status: String) {
    // The colour is also kept as a value, because the background is made without a Context.
    private val style: Triple<String, Int, Long> = when (status) {
        "NC" -> Triple("K úhradě", R.color.blueLight, 0xFF2F86C8)
        "NS" -> Triple("Splátkový kalendář", R.color.blueLight, 0xFF2F86C8)
        "ND" -> Triple("Po splatnosti", R.color.red, 0xFFD32F2F)
        "NC+", "ND+" -> Triple("Částečně uhrazeno", R.color.colorAccent, 0xFF00A3E0)
        "NU" -> Triple("Uhrazeno", R.color.colorGreen, 0xFF2E9E44)
        "PC", "PN", "PC+", "PN+" -> Triple("Přeplatek", R.color.colorGreen, 0xFF2E9E44)
        "PV" -> Triple("Přeplatek vrácen", R.color.colorGreen, 0xFF2E9E44)
        "PA" -> Triple("Zpracovává se", R.color.colorGrey, 0xFFB0B0B0)
        else -> Triple(status, R.color.colorGrey, 0xFFB0B0B0)
    }

    /**
     * An unknown code such as "NX" comes back unchanged as its own label and is shown grey.
     */
    fun label() = style.first

    fun colorRes() = style.second

    /**
     * toInt() keeps the low 32 bits of the Long, so the leading 0xFF alpha byte lands in the sign
     * bit and ColorDrawable gets the intended ARGB value.
     */
    fun createBackground(): Drawable = ColorDrawable(style.third.toInt())
}
