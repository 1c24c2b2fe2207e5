// Stand-in for io.anyline.plugin.ScanResult (Anyline OCR SDK, not served).
package io.anyline.plugin

open class ScanResult<T>(val result: T)
