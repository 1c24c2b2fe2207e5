// Stand-in for at.nineyards.anyline.camera.CameraOpenListener (Anyline OCR SDK, not served).
package at.nineyards.anyline.camera

interface CameraOpenListener {
    fun onCameraOpened(cameraController: CameraController, width: Int, height: Int)

    fun onCameraError(e: Exception)
}
