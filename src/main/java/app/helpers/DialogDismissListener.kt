/*
 * A click listener that cancels the given dialog, used for dialog buttons.
 */
package app.helpers

import android.app.AlertDialog
import android.view.View

internal class DialogDismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.cancel()
    }
}
