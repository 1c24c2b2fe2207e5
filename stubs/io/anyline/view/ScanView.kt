// Stand-in for io.anyline.view.ScanView (Anyline OCR SDK, not served), the camera preview view of a layout.
// There is no camera and no licence (AnylineSDK.init refuses): it never opens a camera or scans, so its calls
// have nothing to do.
package io.anyline.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import at.nineyards.anyline.camera.CameraController
import at.nineyards.anyline.camera.CameraOpenListener
import io.anyline.plugin.meter.MeterScanViewPlugin

class ScanView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val cameraView = CameraController()

    fun setCameraOpenListener(listener: CameraOpenListener) {}

    fun setScanViewConfig(config: BaseScanViewConfig) {}

    fun setScanViewPlugin(plugin: MeterScanViewPlugin) {}

    fun start() {}

    fun stop() {}

    fun releaseCamera() {}
}
