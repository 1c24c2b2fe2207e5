/*
 * Listener that a MessageDialog runs when its OK button is pressed.
 */
package dialog

/** Called when the user confirms a MessageDialog. */
interface ConfirmCallback {
    fun onConfirm()
}
