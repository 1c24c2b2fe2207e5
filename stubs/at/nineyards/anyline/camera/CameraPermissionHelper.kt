// Stand-in for at.nineyards.anyline.camera.CameraPermissionHelper (Anyline OCR SDK, not served), made for a screen
// that will scan. There is no camera and no licence (AnylineSDK.init refuses), so it has nothing to ask for.
package at.nineyards.anyline.camera

import android.app.Activity

class CameraPermissionHelper(activity: Activity?)
