/*
 * Input checks that combine Android patterns, an ASCII encoder test and a regex. Each check
 * creates its objects on every call.
 */
package app.helpers

import android.util.Patterns
import java.nio.charset.Charset
import java.util.regex.Pattern

object Validators {

    fun isAscii(text: String): Boolean {
        return Charset.forName("US-ASCII").newEncoder().canEncode(text)
    }

    fun isValidEmail(email: String): Boolean {
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return false
        }
        if (email.lastIndexOf(".") >= email.length - 2) {
            return false
        }
        // Consecutive dots are rejected even when the pattern allows them.
        if (email.contains("..")) {
            return false
        }
        return if (!isAscii(email)) {
            false
        } else true

    }

    // only word characters, spaces, letters À-ž and - . , ! +
    fun isSafeText(text: String): Boolean {
        // The range À-ž spans U+00C0 to U+017E, so it also admits signs such as × and ÷.
        val pattern = Pattern.compile("^([\\w\\- À-ž.,!+]+)$")
        val matcher = pattern.matcher(text)
        return matcher.matches()
    }
}
