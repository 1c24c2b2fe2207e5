package app.helpers

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * A [TextWatcher] designed to handle the quirk required for EditText views
 * where the input should only accept entry of valid number data.
 * @param editText An instance of [EditText] on which this watcher acts.
 */
class DecimalInputWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Not in use.
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Not in use.
    }

    override fun afterTextChanged(s: Editable?) {
        val text = s.toString()

        // Reject a leading zero.
        if (text.startsWith("0")) {
            // setText re-triggers afterTextChanged. With empty text none of these checks match, so
            // the recursion stops there.
            editText.setText("")
        }

        // Only accept up to 4 characters after the decimal separator.
        if (text.length > 5) {
            // For example, "12,34567" has length 8 and the comma is at index 2. Since 8 - 2 = 6 >
            // 5, the text is cut to "12,3456", which keeps four decimals.
            if (text.contains(",") && text.length - text.indexOf(",") > 5) {
                editText.setText(text.substring(0, text.indexOf(",") + 5))
            }

            if (text.contains(".") && text.length - text.indexOf(".") > 5) {
                editText.setText(text.substring(0, text.indexOf(".") + 5))
            }
        }

        // Only accept values of at least 1.
        val value = text.toFloatOrNull()
        if (value != null) {
            if (value < 1) {
                editText.setText("")
            }
        }
    }

}
