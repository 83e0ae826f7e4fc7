package org.talleto.api.config;

import org.jfrog.security.crypto.EncryptionWrapper;

/**
 * A {@link DynamicSensitiveValueHandler} that can re-encrypt its value with a new key while the
 * encryption key is rotated.
 */
public interface DynamicSensitiveKeyRotationCapable<T> {

    void encryptForKeyRotation(EncryptionWrapper newEncryptionWrapper, T value);
}
