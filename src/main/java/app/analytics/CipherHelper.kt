/*
 * Decrypts server text with a single stateless method, so one instance can serve any number of
 * calls.
 */
package app.analytics

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's cipher with its server: the text is Base64 of a random 16-byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext, under the SHA-256 digest of the key string.
 */
class CipherHelper {

    fun decryptCipherTextWithRandomIV(cipherText: String, key: String): String {
        val data = Base64.decode(cipherText.trim(), Base64.DEFAULT)
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The first 16 decoded bytes are the IV and the rest is ciphertext. A 48-byte input gives
        // a 16-byte IV and 32 bytes to decrypt, and an input shorter than 16 bytes throws here.
        cipher.init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(data, 0, 16))
        return String(cipher.doFinal(data, 16, data.size - 16), Charsets.UTF_8)
    }
}
