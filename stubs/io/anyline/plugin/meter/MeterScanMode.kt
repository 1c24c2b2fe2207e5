// Stand-in for io.anyline.plugin.meter.MeterScanMode (Anyline OCR SDK, not served).
package io.anyline.plugin.meter

enum class MeterScanMode { ANALOG_METER, DIGITAL_METER }
