// Stand-in for com.vansuita.pickimage.dialog.PickImageDialog (PickImage library, not served), the camera/gallery
// picker. There is no camera or gallery here: show() "takes a photo" at once, a small generated image saved as a
// PNG in the activity's cache folder, and hands it to the listener so the flow continues.
package com.vansuita.pickimage.dialog

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.vansuita.pickimage.bean.PickResult
import com.vansuita.pickimage.bundle.PickSetup
import com.vansuita.pickimage.listeners.IPickResult
import java.io.File

class PickImageDialog private constructor() {
    private var listener: IPickResult? = null

    fun setOnPickResult(listener: IPickResult) = apply { this.listener = listener }

    fun show(activity: FragmentActivity?) = apply {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(120, 160, 200))
        val file = File(activity!!.cacheDir, "photo_${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        listener?.onPickResult(PickResult(bitmap, Uri.fromFile(file)))
    }

    companion object {
        @JvmStatic
        fun build(setup: PickSetup) = PickImageDialog()
    }
}
