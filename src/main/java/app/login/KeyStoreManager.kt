/*
 * Keeps two RSA key pairs in the Android Keystore and builds ciphers from them and from a user
 * secret. Construction loads the store and generates each pair only when its alias is missing.
 * getEncryptCipher encrypts with the biometric pair's public key and needs no user check, while
 * getDecryptCipher returns a private-key cipher that must be unlocked through the biometric
 * prompt. The password ciphers are separate: a secret is hashed, Base64-encoded and run through
 * PBKDF2 into an AES key, so the same secret always gives the same key. Every method depends on
 * keyStore, which init sets.
 */
package app.login

import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

@TargetApi(Build.VERSION_CODES.M)
class KeyStoreManager() {

    private val biometricKeyAlias = "innosvetBiometric"
    private val pinKeyAlias = "innosvetPin"
    /**
     * Assigned in init only if getInstance succeeds; until then, any access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var keyStore: KeyStore

    /**
     * Instantiate the store and create keys
     */
    init {
        val store: KeyStore
        try {
            store = KeyStore.getInstance("AndroidKeyStore")
            keyStore = store
            store.load(null)
            // Only the biometric key demands user authentication; the PIN key can be used at any
            // time.
            createKey(biometricKeyAlias, true)
            createKey(pinKeyAlias, false)
        } catch (all: Exception) {
            // key store setup failures are ignored
        }
    }

    /**
     * Create key and store it in the KeyStore
     *
     * After this method has been called successfully the keypair will be stored in the KeyStore
     */
    private fun createKey(alias: String, requiresAuth: Boolean) {
        try {
            val keyInfo =
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings("OAEPPadding").setUserAuthenticationRequired(requiresAuth)
                // From API N, enrolling a new biometric makes this key unusable, which
                // getDecryptCipher and getEncryptCipher detect through
                // KeyPermanentlyInvalidatedException.
                if (requiresAuth) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        keyInfo.setInvalidatedByBiometricEnrollment(true)
                    }
                }
            // An existing pair is kept, so values already encrypted with it stay decryptable
            // across app restarts.
            if (!keyStore.containsAlias(alias)) {
                val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                kpg.initialize(keyInfo.build())
                kpg.generateKeyPair()
            }
        } catch (e: Error) {
        }

    }

    private fun createCipher(secret: String, mode: Int): Cipher? {
        var cipher: Cipher? = null
        try {
            // ECB takes no IV: the passwords already stored were written in this mode, with the IV ignored.
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")

            // The 20-byte SHA-1 digest becomes a Base64 string whose characters, not the raw
            // bytes, are the PBKDF2 password.
            val chars = digestToChars(secret)
            val key = deriveKey(chars)

            val r = SecureRandom.getInstance("SHA1PRNG")

            cipher.init(mode, key, r)
        } catch (all: Error) {
            cipher = null
        }
        return cipher
    }

    private fun deriveKey(chars: CharArray): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // Fixed salt, one iteration and a 128-bit output, so the AES key depends only on the
        // secret.
        val pbeKeySpec = PBEKeySpec(chars, "2sfdf".toByteArray(Charsets.UTF_8), 1, 128)
        val secretKey = factory.generateSecret(pbeKeySpec)
        // Rewraps the derived bytes with the AES algorithm name, which Cipher.init needs for an
        // AES transformation.
        return SecretKeySpec(secretKey.encoded, "AES")
    }

    private fun digestToChars(secret: String): CharArray {
        val md = MessageDigest.getInstance("SHA1")
        md.update(secret.toByteArray(Charsets.UTF_8))
        val digest = md.digest()
        val base64 = Base64.encodeToString(digest, 1)
        return base64.toCharArray()
    }

    fun getDecryptCipher(): Cipher {
        try {
            // Keystore entries have no password of their own, so null is passed; the user check
            // happens later in the prompt.
            val key = keyStore.getKey(biometricKeyAlias, null) as PrivateKey
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(Cipher.DECRYPT_MODE, key)
            return cipher
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Deletes the invalidated pair so that the next KeyStoreManager construction generates
            // a fresh one, then rethrows so the caller knows the old ciphertext is lost.
            keyStore.deleteEntry(biometricKeyAlias)
            throw e
        } catch (all: Error) {
            throw all
        }

    }

    fun getEncryptCipher(): Cipher? {
        var cipher: Cipher? = null
        try {
            val x509 = keyStore.getCertificate(biometricKeyAlias)
            val publicKey = x509.publicKey

            val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            // Rebuilding the public key through KeyFactory yields a key outside the Keystore
            // provider, so encryption needs no biometric unlock.
            val spec = X509EncodedKeySpec(publicKey.encoded)
            val factory = KeyFactory.getInstance(publicKey.algorithm)
            val encKey = factory.generatePublic(spec)
            // The digest and MGF1 settings are set explicitly instead of being left to the
            // provider's defaults for this transformation.
            val oaepParams =
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
            rsaCipher.init(Cipher.ENCRYPT_MODE, encKey, oaepParams)
            cipher = rsaCipher
        } catch (e: KeyPermanentlyInvalidatedException) {
            keyStore.deleteEntry(biometricKeyAlias)
        } catch (all: Error) {
        }

        // Null when the pair was invalidated and deleted, or when an Error was thrown.
        return cipher
    }

    fun getPasswordEncryptCipher(secret: String) = createCipher(secret, Cipher.ENCRYPT_MODE)

    /**
     * Decrypts only with the same secret used for encryption, because key derivation is
     * deterministic.
     */
    fun getPasswordDecryptCipher(secret: String) = createCipher(secret, Cipher.DECRYPT_MODE)
}
