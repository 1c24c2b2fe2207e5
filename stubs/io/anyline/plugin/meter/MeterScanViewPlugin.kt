// Stand-in for io.anyline.plugin.meter.MeterScanViewPlugin (Anyline OCR SDK, not served). Without a licence
// (AnylineSDK.init refuses) and a camera nothing is ever scanned: the mode and listener have no use.
package io.anyline.plugin.meter

import android.content.Context
import io.anyline.plugin.ScanResult
import io.anyline.plugin.ScanResultListener
import io.anyline.view.ScanViewPluginConfig

class MeterScanViewPlugin(context: Context, config: ScanViewPluginConfig, id: String) {
    fun setScanMode(mode: MeterScanMode) {}

    fun addScanResultListener(listener: ScanResultListener<ScanResult<*>>) {}
}
