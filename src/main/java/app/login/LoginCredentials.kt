/*
 * Reads and writes the login email, lock method and password in SharedPrefsDataStore. The password
 * is stored as Base64 of ciphertext whenever a cipher is given, and the cipher comes from
 * KeyStoreManager or the biometric prompt. The email and method properties simply delegate to the
 * explicit getter and setter functions.
 */
package app.login

import android.os.Build
import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import app.datastore.SharedPrefsDataStore
import app.datastore.SharedPrefsDataStore.Key

class LoginCredentials(private val store: SharedPrefsDataStore) {

    enum class LockMethod { PASSWORD, PIN, PATTERN, BIOMETRIC, NONE }

    var email: String
        @JvmName("email") get() = getEmail()
        @JvmName("email") set(value) = setEmail(value)

    var method: LockMethod
        @JvmName("method") get() = getMethod()
        @JvmName("method") set(value) = setMethod(value)

    fun setEmail(value: String) {
        store.setValue(Key.LOGIN_EMAIL, value)
    }

    fun getPassword(decryptCipher: Cipher?): String {
        var password = store.getValue(Key.LOGIN_PASSWORD)
        // From API M a cipher is required. Below M, a null cipher returns the stored text
        // unchanged; for example, API 21 with null returns it as is, and API 23 with null throws.
        if (decryptCipher != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (decryptCipher == null) {
                throw IllegalArgumentException()
            }
            val decoded = Base64.decode(password, Base64.DEFAULT)
            val decrypted = decryptCipher.doFinal(decoded)
            password = String(decrypted, Charset.forName("UTF8"))
        }
        return password
    }

    fun setPassword(value: String, encryptCipher: Cipher?) {
        // On API M and above with a null cipher, nothing is written and the previous value stays.
        if (encryptCipher == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            store.setValue(Key.LOGIN_PASSWORD, value)
        } else if (encryptCipher != null) {
            val encrypted = encryptCipher.doFinal(value.toByteArray(Charset.forName("utf-8")))
            val encoded = Base64.encodeToString(encrypted, Base64.DEFAULT)
            store.setValue(Key.LOGIN_PASSWORD, encoded)
        }
    }

    fun getEmail(): String {
        return store.getValue(Key.LOGIN_EMAIL)
    }

    fun setMethod(lockMethod: LockMethod) {
        store.setValue(Key.LOGIN_METHOD, lockMethod.name)
    }

    fun getMethod(): LockMethod {
        if (!store.contains(Key.LOGIN_METHOD)) {
            return LockMethod.NONE
        }
        // valueOf throws IllegalArgumentException if the stored name matches no LockMethod.
        return LockMethod.valueOf(store.getValue(Key.LOGIN_METHOD))
    }
}
