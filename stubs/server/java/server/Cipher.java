// Backend stand-in (stubs/server): the key/endpoint cipher of the app's protocol, the counterpart of the app's CipherHelper.decryptCipherTextWithRandomIV.
package server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding. The AES key is the SHA-256 digest of the UTF-8 bytes of the key string;
 * each message gets a random 16-byte IV, and the text is Base64 (basic, no line breaks) of IV || ciphertext.
 */
public final class Cipher {
    /** The key string the app passes to CipherHelper for the API key and endpoint. */
    public static final String APP_KEY = "API_CIPHER_KEY_PLACEHOLDER";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Cipher() {
    }

    public static String encrypt(String plain, String keyString) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, key(keyString), new IvParameterSpec(iv));
            byte[] body = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String text, String keyString) {
        try {
            byte[] all = Base64.getDecoder().decode(text.trim());
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, key(keyString), new IvParameterSpec(all, 0, 16));
            return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts with the app's key string. */
    public static String encrypt(String plain) {
        return encrypt(plain, APP_KEY);
    }

    private static SecretKeySpec key(String keyString) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
