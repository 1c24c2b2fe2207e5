// Stand-in for io.anyline.plugin.meter.MeterScanResult (Anyline OCR SDK, not served): a meter reading.
package io.anyline.plugin.meter

import io.anyline.plugin.ScanResult

class MeterScanResult(result: String) : ScanResult<String>(result)
