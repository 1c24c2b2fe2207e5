/*
 * Buttons are built in onCreate from buttonText and cancelButtonVisible. So setButtonText and
 * withButtonText, like the cancel setting, only take effect before the dialog is first shown, and
 * any later change is ignored.
 */
package dialog

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import cz.mitabex.innosvet.R

/**
 * A message with an optional title and an OK button that runs the callback. A dialog with a
 * callback also gets a cancel button unless setCancelButtonVisible(false) is called before show.
 */
open class MessageDialog(
    context: Context,
    message: String?,
    title: String?,
    private val callback: ConfirmCallback? = null
) : AlertDialog(context) {
    private var buttonText = context.getString(R.string.ok)
    private var cancelButtonVisible = callback != null

    init {
        setTitle(title)
        setMessage(message)
    }

    fun setButtonText(text: String) {
        buttonText = text
    }

    fun setCancelButtonVisible(visible: Boolean) {
        cancelButtonVisible = visible
    }

    fun withButtonText(text: String) = apply { buttonText = text }

    fun withCancelable(cancelable: Boolean) = apply { setCancelable(cancelable) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // OK runs the callback if there is one; AlertDialog dismisses itself after any button.
        setButton(BUTTON_POSITIVE, buttonText) { _, _ -> callback?.onConfirm() }
        if (cancelButtonVisible) {
            setButton(BUTTON_NEGATIVE, context.getString(R.string.common_button_cancel)) { dialog, _ -> dialog.cancel() }
        }
        // The buttons are set before super.onCreate, which builds the dialog's button views.
        super.onCreate(savedInstanceState)
    }
}
