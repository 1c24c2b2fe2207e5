/*
 * Builds a query URL for a QR payment image from the account, bank code, variable symbol and
 * amount. It then loads that image into an ImageView with Glide.
 */
package app.helpers

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import cz.mitabex.innosvet.api.Api

class QrPaymentImage(accountNumber: String, bankCode: String, vs: String, amount: String) {
    private var baseUrl = Api.localUrl("https://api.paylibo.com/paylibo/generator/czech/image?")

    private var context: Context? = null

    /**
     * @param accountNumber account number, optionally with a prefix separated by "-"
     * @param bankCode bank code
     * @param vs variable symbol
     * @param amount payment amount
     */
    init {
        // An account such as "19-123456" is split at the hyphen into accountPrefix=19 and
        // accountNumber=123456.
        if (accountNumber.contains("-")) {
            val number = accountNumber.split("-")[1]
            baseUrl += "accountPrefix=${accountNumber.split("-")[0]}&" +
                    "accountNumber=$number"
        } else {
            baseUrl += "accountNumber=$accountNumber"
        }

        // Values are appended exactly as given, after the account part.
        baseUrl += "&bankCode=$bankCode&" +
                "amount=$amount&" +
                "currency=CZK&" +
                "vs=$vs&" +
                "compress=True&" +
                "branding=False"

    }

    fun loadInto(imageView: ImageView) {
        // withContext must be called first; otherwise context is null and !! throws.
        Glide.with(context!!).load(baseUrl).into(imageView)
    }

    /**
     * Returns the same instance so that it can be chained before loadInto.
     */
    fun withContext(ctx: Context): QrPaymentImage {
        context = ctx
        return this
    }
}
