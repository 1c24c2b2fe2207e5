// Stand-in for io.anyline.plugin.ScanResultListener (Anyline OCR SDK, not served).
package io.anyline.plugin

fun interface ScanResultListener<T> {
    fun onResult(result: T)
}
