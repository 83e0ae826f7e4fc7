package org.talleto.sensitive.fields;

import org.jfrog.security.crypto.EncryptionWrapper;

/**
 * Strategy for handling a specific kind of sensitive field described by a {@link SensitiveFieldDescriptor}.
 * Implementations decide whether they support a descriptor and perform their specific kind of encryption,
 * decryption, masking or validation logic.
 */
public interface SensitiveFieldHandler {

    /** Returns {@code true} if this handler knows how to process the given descriptor. */
    boolean supports(SensitiveFieldDescriptor descriptor);

    /**
     * Validates the field described by the given descriptor.
     *
     * @param descriptor non-null descriptor this handler supports (per {@link #supports(SensitiveFieldDescriptor)})
     */
    void validate(SensitiveFieldDescriptor descriptor);

    /**
     * Encrypts the field described by the given descriptor in-place, using the active encryption.
     *
     * @param descriptor non-null descriptor this handler supports (per {@link #supports(SensitiveFieldDescriptor)})
     */
    void encrypt(SensitiveFieldDescriptor descriptor);

    /**
     * Re-encrypts the field described by the given descriptor using the given new wrapper.
     * Used during encryption key rotation.
     *
     * @param newArtifactoryWrapper wrapper using the new encryption key
     * @param descriptor            non-null descriptor this handler supports (per {@link #supports(SensitiveFieldDescriptor)})
     */
    void encryptForKeyRotation(EncryptionWrapper newArtifactoryWrapper, SensitiveFieldDescriptor descriptor);

    /**
     * Decrypts the field described by the given descriptor in-place.
     *
     * @param descriptor non-null descriptor this handler supports (per {@link #supports(SensitiveFieldDescriptor)})
     */
    void decrypt(SensitiveFieldDescriptor descriptor);

    /**
     * Masks the field described by the given descriptor in-place.
     *
     * @param descriptor non-null descriptor this handler supports (per {@link #supports(SensitiveFieldDescriptor)})
     */
    void mask(SensitiveFieldDescriptor descriptor);
}
