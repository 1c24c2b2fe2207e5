/*
 * A compound view inflated from view_qr_code whose showQrCode builds a QrPaymentImage from the
 * URL, IBAN, amount and note and loads it into the imgQr ImageView.
 */
package cz.mitabex.innosvet.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import app.helpers.QrPaymentImage
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.R.id as ViewIds

class QrCodeView(context: Context, attrs: AttributeSet) : LinearLayoutCompat(context, attrs) {
    init {
        View.inflate(context, R.layout.view_qr_code, this)
    }

    fun showQrCode(imageUrl: String, iban: String, amount: String, note: String) {
        QrPaymentImage(imageUrl, iban, amount, note)
                .withContext(context)
                .loadInto(findViewById<View>(ViewIds.imgQr) as ImageView)
    }
}
