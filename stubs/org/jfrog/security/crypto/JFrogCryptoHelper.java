// Stand-in for the outside security library: the members this program calls.
package org.jfrog.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.experimental.UtilityClass;

/**
 * Symmetric encryption with the JDK: a password becomes an AES-256 key (PBKDF2 with HMAC-SHA256), and
 * data is encrypted with AES/GCM. An encrypted block is the 12-byte IV followed by the cipher text
 * with its tag.
 */
@UtilityClass
public class JFrogCryptoHelper {

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    /**
     * The salt is fixed so that the same password always gives the same key (the key is never
     * stored, it is derived again at each start).
     */
    private static final byte[] SALT = "jfrog-pbe-key-derivation".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 10_000;
    private static final int KEY_BITS = 256;
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static SecretKey generatePbeKey(String password) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not derive a key: " + e.getMessage(), e);
        }
    }

    public static byte[] encryptSymmetric(byte[] data, SecretKey key) {
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * @throws IllegalArgumentException if the data was not encrypted with this key
     */
    public static byte[] decryptSymmetric(byte[] encrypted, SecretKey key) {
        if (encrypted == null || encrypted.length <= IV_BYTES) {
            throw new IllegalArgumentException("Not an encrypted block");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_BYTES));
            return cipher.doFinal(encrypted, IV_BYTES, encrypted.length - IV_BYTES);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Could not decrypt: " + e.getMessage(), e);
        }
    }
}
