// Stand-in for com.vansuita.pickimage.bean.PickResult (PickImage library, not served): one picked image.
package com.vansuita.pickimage.bean

import android.graphics.Bitmap
import android.net.Uri

class PickResult(val bitmap: Bitmap, val uri: Uri, val error: Exception? = null)
