// Stand-in for the outside security library: the members this program calls.
package org.jfrog.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts settings values with one master key. An encrypted value reads
 * "JE1.&lt;key id&gt;.&lt;base64 of the encrypted block&gt;"; the key id (first 8 hex digits of
 * the SHA-256 of the key) tells which key a value was encrypted with. Values without that form are
 * plain text and pass through unchanged.
 */
public class EncryptionWrapper {

    private static final String PREFIX = "JE1.";

    private final SecretKey key;
    private final String keyId;

    /**
     * @param masterKey the master key text (as kept in the master key file)
     */
    public EncryptionWrapper(String masterKey) {
        if (masterKey == null || masterKey.isBlank()) {
            throw new IllegalArgumentException("A master key is required");
        }
        String trimmed = masterKey.trim();
        this.key = JFrogCryptoHelper.generatePbeKey(trimmed);
        this.keyId = keyId(trimmed);
    }

    public String encryptIfNeeded(String value) {
        if (value == null || isEncrypted(value)) {
            return value;
        }
        byte[] encrypted = JFrogCryptoHelper.encryptSymmetric(value.getBytes(StandardCharsets.UTF_8), key);
        return PREFIX + keyId + "." + Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * @throws IllegalArgumentException if the value is encrypted with another key or damaged
     */
    public DecryptionStatusHolder decryptIfNeeded(String value) {
        if (value == null || !isEncrypted(value)) {
            return new DecryptionStatusHolder(value);
        }
        String rest = value.substring(PREFIX.length());
        int dot = rest.indexOf('.');
        String valueKeyId = rest.substring(0, dot);
        if (!keyId.equals(valueKeyId)) {
            throw new IllegalArgumentException("Value is encrypted with another key (" + valueKeyId + ")");
        }
        byte[] encrypted = Base64.getDecoder().decode(rest.substring(dot + 1));
        return new DecryptionStatusHolder(
                new String(JFrogCryptoHelper.decryptSymmetric(encrypted, key), StandardCharsets.UTF_8));
    }

    private static boolean isEncrypted(String value) {
        if (!value.startsWith(PREFIX)) {
            return false;
        }
        int dot = value.indexOf('.', PREFIX.length());
        return dot > PREFIX.length() && dot < value.length() - 1;
    }

    private static String keyId(String masterKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(masterKey.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
