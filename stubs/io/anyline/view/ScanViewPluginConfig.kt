// Stand-in for io.anyline.view.ScanViewPluginConfig (Anyline OCR SDK, not served): a plugin config read from an asset.
package io.anyline.view

import android.content.Context

class ScanViewPluginConfig(context: Context, assetFileName: String)
