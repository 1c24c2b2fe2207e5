/*
 * Decoding only: null stays null, and other text is Base64-decoded and read as UTF-8.
 */
package cz.mitabex.innosvet.util

import android.util.Base64

/** Reads the password column of the local UserData rows, which holds the password Base64-encoded. */
object PasswordCipher {
    @JvmStatic
    fun decrypt(text: String?) = text?.let { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }
}
