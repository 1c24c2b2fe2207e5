// Stand-in for at.nineyards.anyline.camera.CameraController (Anyline OCR SDK, not served). There is no camera,
// so the flash has nothing to switch.
package at.nineyards.anyline.camera

class CameraController {
    fun setFlashOn(on: Boolean) {}
}
