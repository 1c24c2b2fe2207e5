// Stand-in for io.anyline.view.BaseScanViewConfig (Anyline OCR SDK, not served): a scan view config read from an asset.
package io.anyline.view

import android.content.Context

class BaseScanViewConfig(context: Context, assetFileName: String)
