package org.talleto.common.crypto;

import lombok.experimental.UtilityClass;

import org.talleto.common.home.ArtifactoryHome;
import org.jfrog.security.crypto.EncryptionWrapper;

/**
 * Encryption of stored secrets with the master key of the home ({@code etc/security/master.key}).
 * Without a master key, values are kept as they are.
 */
@UtilityClass
public class CryptoHelper {

    /**
     * API keys start with this prefix; anything else in a password place is a password or a token.
     */
    private static final String API_KEY_PREFIX = "AKC";
    private static final int API_KEY_MIN_LENGTH = 64;

    public static boolean hasArtifactoryKey(ArtifactoryHome home) {
        return getMasterWrapper(home) != null;
    }

    /**
     * Encrypts a plain value with the master key; an already encrypted value or a home without a
     * master key gives the value unchanged.
     */
    public static String encryptIfNeeded(ArtifactoryHome home, String value) {
        EncryptionWrapper wrapper = getMasterWrapper(home);
        return wrapper == null ? value : wrapper.encryptIfNeeded(value);
    }

    /**
     * Encrypts the value with the given wrapper (a new master key during key rotation): a value
     * encrypted with the current master key is decrypted first.
     */
    public static String encryptIfNeeded(ArtifactoryHome home, EncryptionWrapper wrapper, String value) {
        String plain = decryptIfNeeded(home, value);
        return wrapper == null ? plain : wrapper.encryptIfNeeded(plain);
    }

    /**
     * Decrypts a value encrypted with the master key; a plain value is returned unchanged.
     *
     * @throws IllegalArgumentException if the value is encrypted and cannot be decrypted
     */
    public static String decryptIfNeeded(ArtifactoryHome home, String value) {
        EncryptionWrapper wrapper = getMasterWrapper(home);
        return wrapper == null ? value : wrapper.decryptIfNeeded(value).getDecryptedData();
    }

    public static boolean isApiKey(String value) {
        return value != null && value.startsWith(API_KEY_PREFIX) && value.length() >= API_KEY_MIN_LENGTH;
    }

    private static EncryptionWrapper getMasterWrapper(ArtifactoryHome home) {
        return home == null ? null : home.getMasterEncryptionWrapper();
    }
}
