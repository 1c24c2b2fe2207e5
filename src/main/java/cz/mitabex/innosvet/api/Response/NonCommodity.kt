/*
 * Holds one non-commodity item as read-only, nullable string properties. Dates, quantity, status
 * and flag values stay unparsed, so any conversion falls to the caller.
 */
package cz.mitabex.innosvet.api.Response

class NonCommodity(
    val ObjectType: String?,
    val ObjectKey: String?,
    val Partner: String?,
    val GDPRIden: String?,
    val Method: String?,
    val NoncomType: String?,
    val RefobjType: String?,
    val RefobjKey: String?,
    val Description: String?,
    val Division: String?,
    val Address: String?,
    val StatusText: String?,
    val Product: String?,
    val DateFrom: String?,
    val DateSigned: String?,
    val Quantity: String?,
    val ProductVariant: String?,
    val ProductUpgradeAvailable: String?,
    val SerialNumber: String?,
    val StatusIsu: String?,
    val LastReadingTs: String?,
    val DateExpiry: String?,
    val DateNextService: String?,
    val AttachSri: String?
)
