/*
 * Runs a camera meter-reading screen on the Anyline SDK. onViewCreated reads the gas and
 * low-tariff flags from the arguments and colors the gas/electricity switch. It then initializes
 * the SDK with the licence, builds the ScanView and MeterScanViewPlugin from one JSON config, and
 * starts in analog mode with the flash on. A result listener stops the camera and opens
 * ConfirmOcrReadingFragment with the first reading. The capture button starts scanning, the label
 * taps swap the scan mode, and onPause stops and releases the camera.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import at.nineyards.anyline.camera.CameraController
import at.nineyards.anyline.camera.CameraOpenListener
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import app.helpers.setBackgroundTint
import app.helpers.setClickAction
import io.anyline.AnylineSDK
import io.anyline.plugin.ScanResult
import io.anyline.plugin.ScanResultListener
import io.anyline.plugin.meter.MeterScanMode
import io.anyline.plugin.meter.MeterScanResult
import io.anyline.plugin.meter.MeterScanViewPlugin
import io.anyline.view.BaseScanViewConfig
import io.anyline.view.ScanView
import io.anyline.view.ScanViewPluginConfig

class OcrMeterFragment : BaseFragment(), CameraOpenListener {

    /**
     * Set only from the "isgas" argument; it chooses the switch drawables and tariff styling and
     * is forwarded to the confirmation screen.
     */
    private var isGas = false
    /**
     * Read from the "nt" argument; it picks the high or low tariff label text and is forwarded
     * with the reading.
     */
    private var isLowTariff = false
    /**
     * A color resource id, not a color: blue by default, and changed to violet for electricity
     * before any label is styled.
     */
    private var accentColor = R.color.blue

    override fun getLayoutResId(): Int {
        return R.layout.fragment_ocr_meter
    }

    override fun getTitleResId(): Int {
        return R.string.page_cost_add_reading
    }

    override fun initViews() {

        (findCachedView(R.id.btnCapture) as Button).setClickAction { startScanning() }
        (findCachedView(R.id.imgFlash) as ImageView).setClickAction {
            // The icon's selected state is the flash state: each tap flips it and the flash
            // follows.
            it.isSelected = !it.isSelected
            val scanView = findCachedView(R.id.scanView) as ScanView?
            scanView!!.cameraView.setFlashOn(it.isSelected)
        }

        (findCachedView(R.id.tvDescGas) as TextView).setClickAction {
            // isGas stays as the arguments set it, so this branch only chooses between the gas and
            // electricity drawable for the right-hand switch position.
            if (isGas) {
                (findCachedView(R.id.tvDescGas) as TextView).setTextColor(resources.getColor(R.color.white))
                (findCachedView(R.id.tvDescElectricity) as TextView).setTextColor(resources.getColor(accentColor))
                (findCachedView(R.id.rlTypeSwitch) as RelativeLayout?)!!.setBackgroundResource(R.drawable.com_switch_right)
            } else {
                (findCachedView(R.id.tvDescGas) as TextView).setTextColor(resources.getColor(R.color.white))
                (findCachedView(R.id.tvDescElectricity) as TextView).setTextColor(resources.getColor(accentColor))
                (findCachedView(R.id.rlTypeSwitch) as RelativeLayout?)!!.setBackgroundResource(R.drawable.com_switch_el_right)
            }

            // Any exception is swallowed, including the one thrown when scanViewPlugin was never
            // assigned; the mode then stays unchanged without notice.
            try {
                stopScanning()
                scanViewPlugin.setScanMode(MeterScanMode.ANALOG_METER)
                startScanning()
                stopScanning()
            } catch (ignore: Exception) {
            }

        }
        (findCachedView(R.id.tvDescElectricity) as TextView).setClickAction {
            if (isGas) {
                (findCachedView(R.id.tvDescElectricity) as TextView).setTextColor(resources.getColor(R.color.white))
                (findCachedView(R.id.tvDescGas) as TextView).setTextColor(resources.getColor(accentColor))
                (findCachedView(R.id.rlTypeSwitch) as RelativeLayout?)!!.setBackgroundResource(R.drawable.com_switch)
            } else {
                (findCachedView(R.id.tvDescElectricity) as TextView).setTextColor(resources.getColor(R.color.white))
                (findCachedView(R.id.tvDescGas) as TextView).setTextColor(resources.getColor(accentColor))
                (findCachedView(R.id.rlTypeSwitch) as RelativeLayout?)!!.setBackgroundResource(R.drawable.com_switch_el)

            }
            try {
                stopScanning()
                scanViewPlugin.setScanMode(MeterScanMode.DIGITAL_METER)
                startScanning()
                stopScanning()
            } catch (ignore: Exception) {
            }

        }
    }

    /**
     * Starts the camera and scanning; every failure, including a missing ScanView, is ignored, so
     * the call may silently do nothing.
     */
    fun startScanning() {
        try {
            (findCachedView(R.id.scanView) as ScanView?)!!.start()
        } catch (ignore: Exception) {
        }
    }

    fun stopScanning() {
        try {
            (findCachedView(R.id.scanView) as ScanView?)!!.stop()
        } catch (ignore: Exception) {
        }
    }

    /**
     * Turns the flash on each time the camera opens, whatever the flash icon's selected state is;
     * the safe calls skip this if the view is gone.
     */
    override fun onCameraOpened(cameraController: CameraController, width: Int, height: Int) {
        println("Camera opened successfully. Frame resolution " + width + " x " + height)
        val scanView = findCachedView(R.id.scanView) as ScanView?
        scanView?.cameraView?.setFlashOn(true)
    }

    override fun onCameraError(e: Exception) {

    }

    /**
     * Stops scanning and releases the camera on pause; the safe calls make this a no-op when no
     * ScanView is found.
     */
    override fun onPause() {
        super.onPause()

        (findCachedView(R.id.scanView) as ScanView?)?.stop()
        (findCachedView(R.id.scanView) as ScanView?)?.releaseCamera()
    }

    /**
     * accentColor must be set before the labels are colored, and AnylineSDK.init must run before
     * any Anyline config or plugin is built; arguments!! throws if there are no arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isGas = arguments!!.getBoolean("isgas")
        isLowTariff = arguments!!.getBoolean("nt")
        if (isGas) {
            (findCachedView(R.id.tvDescGas) as TextView).setTextColor(resources.getColor(R.color.white))
            (findCachedView(R.id.tvDescElectricity) as TextView).setTextColor(resources.getColor(accentColor))
            (findCachedView(R.id.rlTypeSwitch) as RelativeLayout?)!!.setBackgroundResource(R.drawable.com_switch_right)
        } else {
            accentColor = R.color.violet
            (findCachedView(R.id.tvDescGas) as TextView).setTextColor(resources.getColor(R.color.white))
            (findCachedView(R.id.tvDescElectricity) as TextView).setTextColor(resources.getColor(accentColor))
            (findCachedView(R.id.rlTypeSwitch) as RelativeLayout?)!!.setBackgroundResource(R.drawable.com_switch_el_right)
            setBackgroundTint((findCachedView(R.id.btnCapture) as Button?)!!, R.color.violet)
            (findCachedView(R.id.tvTariff) as TextView).setTextColor(resources.getColor(accentColor))
            (findCachedView(R.id.tvTariff) as TextView).setText(getString(if (isLowTariff) R.string.page_add_consumption_scanner_low_tarif else R.string.page_add_consumption_scanner_high_tarif))
        }
        try {
            AnylineSDK.init(getString(R.string.licence), requireContext())
            //init scan view
            (findCachedView(R.id.scanView) as ScanView).setCameraOpenListener(this)
            //configure the ScanView plugin
            val pluginConfig = ScanViewPluginConfig(activity!!.applicationContext, "dial_meter_view_config_new.json")
            // Assigns the lateinit plugin that the label taps later reconfigure; it must be set
            // before those taps can change the mode.
            scanViewPlugin = MeterScanViewPlugin(activity!!.applicationContext, pluginConfig, "ENERGY")
            //configure the basic ScanView
            val scanViewConfig = BaseScanViewConfig(activity!!.applicationContext, "dial_meter_view_config_new.json")
            (findCachedView(R.id.scanView) as ScanView).setScanViewConfig(scanViewConfig)
            //set the plugin and add result listener
            (findCachedView(R.id.scanView) as ScanView).setScanViewPlugin(scanViewPlugin)
            // Scanning always begins in analog mode, whatever isGas is.
            scanViewPlugin.setScanMode(MeterScanMode.ANALOG_METER)

            val scanView = findCachedView(R.id.scanView) as ScanView?
            scanView!!.cameraView.setFlashOn(true)

            // Runs for each scan result; only a non-null string reading triggers navigation.
            scanViewPlugin.addScanResultListener(ScanResultListener<ScanResult<*>> {
                val result = (it as MeterScanResult?)?.result as String?
                if (result != null) {
                    (findCachedView(R.id.scanView) as ScanView).stop()
                    // Passes the tariff label text, the reading, the low-tariff flag and the gas
                    // flag, in that order.
                    openFragment(ConfirmOcrReadingFragment.newInstance((findCachedView(R.id.tvTariff) as TextView?)!!.text.toString(), result, isLowTariff, isGas), false)

                }
            })
        } catch (ex: Exception) {
            // Any failure during setup leaves the scanner unconfigured and only shows an error
            // message.
            showMessage("Chyba! Nepodařilo se inicializovat ocr")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so that a recreated view hierarchy is looked up afresh instead of
        // reusing detached views.
        clearViewCache()
    }

    /**
     * A lazily created map from view id to view, filled by findCachedView.
     */
    private var viewCache: HashMap<Int, View>? = null
    private lateinit var scanViewPlugin: MeterScanViewPlugin

    // Looks up a view of the fragment's layout by id and caches it.
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var v = viewCache!![id]
        // Looks up a view only on a miss and only while the fragment has a view; with no view,
        // null is returned and nothing is cached. A null from findViewById is stored but still
        // counts as a miss next time.
        if (v == null && view != null) {
            v = view!!.findViewById<View>(id)
            viewCache!![id] = v
        }
        return v
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    companion object
}
