// Stand-in for io.anyline.AnylineSDK (Anyline OCR SDK: licensed, vendor-hosted, not served). Its licence check
// always refuses, so init throws and OcrMeterFragment shows its init-failure message.
package io.anyline

import android.content.Context

object AnylineSDK {
    @JvmStatic
    fun init(licenseKey: String, context: Context) {
        throw IllegalStateException("Anyline licence refused: no valid licence key")
    }
}
