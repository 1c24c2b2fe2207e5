/*
 * Checks that LoginCredentials persists the lock method and keeps the password only in encrypted
 * form, in either direction through a Cipher the caller provides. Every store access builds a new
 * SharedPrefsDataStore and every check a new LoginCredentials, so each value must come back from
 * storage rather than from memory. The last test proves that a password written under a PIN still
 * decrypts with only the platform's security providers present.
 */
package app.login

import app.datastore.SharedPrefsDataStore
import app.login.LoginCredentials.LockMethod
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginCredentialsTest {
    private val store get() = SharedPrefsDataStore(RuntimeEnvironment.getApplication())

    @Test
    fun chosenLockMethodIsKept() {
        assertEquals(LockMethod.NONE, LoginCredentials(store).method)
        LoginCredentials(store).method = LockMethod.PIN
        // The value is set through the property and read through getMethod on a fresh instance.
        assertEquals(LockMethod.PIN, LoginCredentials(store).getMethod())
    }

    @Test
    fun passwordIsStoredOnlyEncrypted() {
        val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        val encrypt = Cipher.getInstance("AES").apply { init(Cipher.ENCRYPT_MODE, key) }
        val decrypt = Cipher.getInstance("AES").apply { init(Cipher.DECRYPT_MODE, key) }

        LoginCredentials(store).setPassword("tajné heslo", encrypt)

        assertNotEquals("tajné heslo", store.getValue(SharedPrefsDataStore.Key.LOGIN_PASSWORD))
        // A fresh instance with the matching decrypt cipher recovers the original text.
        assertEquals("tajné heslo", LoginCredentials(store).getPassword(decrypt))
    }

    @Test
    fun passwordStoredUnderAPinStaysReadableWithThePlatformCiphers() {
        // The platform's ciphers alone, as on a device: only BouncyCastle's plain "AES" let an IV through in ECB mode.
        val bouncyCastle = Security.getProvider("BC")
        // insertProviderAt counts positions from 1, so the index is raised by one; if BC is
        // absent, the index is -1, the position is 0, and nothing is reinserted.
        val position = Security.getProviders().indexOf(bouncyCastle) + 1
        Security.removeProvider("BC")
        try {
            store.setValue(SharedPrefsDataStore.Key.LOGIN_PASSWORD, "Cxe8KnNwIIjmrnO6+unn5g==\n") // "Heslo1234" under PIN 1234
            // A value stored earlier under a PIN must still decrypt, and then a new value is
            // written and read back under the same PIN.
            assertEquals("Heslo1234", LoginCredentials(store).getPassword(KeyStoreManager().getPasswordDecryptCipher("1234")))
            LoginCredentials(store).setPassword("Heslo5678", KeyStoreManager().getPasswordEncryptCipher("1234"))
            assertEquals("Heslo5678", LoginCredentials(store).getPassword(KeyStoreManager().getPasswordDecryptCipher("1234")))
        } finally {
            // The provider is restored to its old position so later tests in the same JVM still
            // have it.
            bouncyCastle?.let { Security.insertProviderAt(it, position) }
        }
    }
}
