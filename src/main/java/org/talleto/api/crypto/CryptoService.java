package org.talleto.api.crypto;

import java.util.Collection;
import java.util.List;

/**
 * Encryption of the secret fields ({@link org.talleto.sensitive.Sensitive},
 * {@link org.talleto.sensitive.DynamicSensitive}) of configuration objects.
 */
public interface CryptoService {

    /**
     * Encrypts the secret fields of the objects in place (no-op without a master key).
     */
    void encryptSensitiveFields(Collection<?> objects);

    /**
     * @return copies of the objects with their secret fields decrypted
     */
    <T> List<T> decrypt(Collection<T> objects);

    /**
     * @return copies of the objects with their secret fields masked
     */
    <T> List<T> mask(Collection<T> objects);
}
