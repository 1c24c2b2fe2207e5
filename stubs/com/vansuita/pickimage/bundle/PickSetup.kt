// Stand-in for com.vansuita.pickimage.bundle.PickSetup (PickImage library, not served): the picker dialog's texts.
// The stand-in picker shows no dialog (see PickImageDialog), so the texts are taken and not used.
package com.vansuita.pickimage.bundle

class PickSetup {
    fun setTitle(title: String) = this

    fun setCameraButtonText(text: String) = this

    fun setGalleryButtonText(text: String) = this

    fun setCancelText(text: String) = this
}
