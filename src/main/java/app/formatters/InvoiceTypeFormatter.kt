/*
 * The code must match exactly, so "2" without the leading zero falls through to the regular label.
 */
package app.formatters

/** Names a bill by its billing type: "02" interim, "03" final, any other a regular bill. */
class InvoiceTypeFormatter(private val invType: String) {
    fun label() = when (invType) {
        "02" -> "Mezitímní vyúčtování"
        "03" -> "Konečné vyúčtování"
        else -> "Vyúčtování"
    }
}
