package org.talleto.api.sensitive;

/**
 * Decrypts the stored values of secret custom HTTP headers (of remote repositories) before they
 * are sent.
 */
public interface SensitiveCustomHttpHeaderValueDecryptor {

    /**
     * @return the value decrypted with the master key; a plain or blank value as it is
     */
    String decryptStoredValue(String storedValue);
}
