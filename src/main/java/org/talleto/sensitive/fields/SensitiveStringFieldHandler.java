/*
 * Encrypts, re-encrypts for key rotation, decrypts and masks String fields described by
 * SensitiveStringDescriptor, writing each result back into the parent object through reflection.
 * Each public method first narrows the descriptor with castDescriptor, then runs its
 * package-private Internal counterpart inside StopWatchUtil.measureAndLogTime, so its duration is
 * logged at DEBUG. Every Internal method follows the same steps: make the field accessible, read
 * the current value, return early on blank values, and write back only a non-null result. The
 * crypto paths read artifactoryHome, which only init sets.
 */
package org.talleto.sensitive.fields;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Field;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.PasswordDecryptionFailureException;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.util.StopWatchUtil;
import org.jfrog.security.crypto.EncryptionWrapper;
import org.slf4j.event.Level;
import org.springframework.stereotype.Component;

/**
 * {@link SensitiveFieldHandler} for {@link org.talleto.sensitive.Sensitive}-annotated String fields:
 * encrypts / decrypts / masks the value using the Artifactory encryption key.
 */
@Slf4j
@Component
public class SensitiveStringFieldHandler implements SensitiveFieldHandler {

    /**
     * Null until init runs, so the encrypt, re-encrypt and decrypt paths pass whatever init stored
     * to CryptoHelper.
     */
    private ArtifactoryHome artifactoryHome;

    /**
     * Runs after construction and resolves the home once through the static ArtifactoryHome.get()
     * lookup.
     */
    @PostConstruct
    public void init() {
        this.artifactoryHome = ArtifactoryHome.get();
    }

    @Override
    public boolean supports(SensitiveFieldDescriptor descriptor) {
        // Returns false for the other permitted subtype, DynamicSensitiveObjectDescriptor.
        return descriptor instanceof SensitiveFieldDescriptor.SensitiveStringDescriptor;
    }

    @Override
    public void validate(SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.SensitiveStringDescriptor stringDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(
                log, Level.DEBUG, "@Sensitive validate took: {}ms", () -> validateInternal(stringDescriptor));
    }

    void validateInternal(SensitiveFieldDescriptor.SensitiveStringDescriptor descriptor) {
        Field field = descriptor.getField();
        // Repeats the String-type check SensitiveFieldCollector makes, so a descriptor built
        // elsewhere around a non-String field is also rejected.
        if (field.getType() != String.class) {
            throw new IllegalArgumentException(
                    "@Sensitive must be used only on String fields; found " + field.getType() + " on " + field);
        }
    }

    @Override
    public void encrypt(SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.SensitiveStringDescriptor stringDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(
                log, Level.DEBUG, "@Sensitive encrypt took: {}ms", () -> encryptInternal(stringDescriptor));
    }

    @SuppressWarnings("squid:S3011")
    void encryptInternal(SensitiveFieldDescriptor.SensitiveStringDescriptor descriptor) {
        Field field = descriptor.getField();
        try {
            ensureAccessible(field);
            // The field is known to hold a String, so the cast cannot fail. A null value is
            // handled by the isBlank check that follows.
            String value = (String) field.get(descriptor.getParent());
            // Null, empty or whitespace-only values such as "  " are left unchanged, so no
            // ciphertext is produced for an absent secret.
            if (StringUtils.isBlank(value)) {
                return;
            }
            // When encryptIfNeeded returns null, the field keeps its original value.
            String encrypted = CryptoHelper.encryptIfNeeded(artifactoryHome, value);
            if (encrypted != null) {
                field.set(descriptor.getParent(), encrypted);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not encrypt sensitive field " + field, ex);
        }
    }

    @Override
    public void encryptForKeyRotation(
            EncryptionWrapper newArtifactoryWrapper,
            SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.SensitiveStringDescriptor stringDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(
                log, Level.DEBUG, "@Sensitive encryptForKeyRotation took: {}ms",
                () -> encryptForKeyRotationInternal(newArtifactoryWrapper, stringDescriptor));
    }

    @SuppressWarnings("squid:S3011")
    void encryptForKeyRotationInternal(
            EncryptionWrapper newArtifactoryWrapper,
            SensitiveFieldDescriptor.SensitiveStringDescriptor descriptor) {
        Field field = descriptor.getField();
        try {
            ensureAccessible(field);
            String value = (String) field.get(descriptor.getParent());
            if (StringUtils.isBlank(value)) {
                return;
            }
            // Follows the same steps as encryptInternal, but passes the new wrapper so the value
            // is encrypted with the rotated key rather than the active one.
            String encrypted = CryptoHelper.encryptIfNeeded(artifactoryHome, newArtifactoryWrapper, value);
            if (encrypted != null) {
                field.set(descriptor.getParent(), encrypted);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not re-encrypt sensitive field " + field, ex);
        }
    }

    @Override
    public void decrypt(SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.SensitiveStringDescriptor stringDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(
                log, Level.DEBUG, "@Sensitive decrypt took: {}ms", () -> decryptInternal(stringDescriptor));
    }

    @SuppressWarnings("squid:S3011")
    void decryptInternal(SensitiveFieldDescriptor.SensitiveStringDescriptor descriptor) {
        Field field = descriptor.getField();
        try {
            ensureAccessible(field);
            String value = (String) field.get(descriptor.getParent());
            if (StringUtils.isBlank(value)) {
                return;
            }
            String decrypted = CryptoHelper.decryptIfNeeded(artifactoryHome, value);
            if (decrypted != null) {
                field.set(descriptor.getParent(), decrypted);
            }
        } catch (ReflectiveOperationException ex) {
            // Reflection failures here surface as PasswordDecryptionFailureException, while the
            // other operations throw IllegalStateException.
            throw new PasswordDecryptionFailureException("Could not decrypt sensitive field: " + field, ex);
        }
    }

    @Override
    public void mask(SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.SensitiveStringDescriptor stringDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(
                log, Level.DEBUG, "@Sensitive mask took: {}ms", () -> maskInternal(stringDescriptor));
    }

    @SuppressWarnings("squid:S3011")
    void maskInternal(SensitiveFieldDescriptor.SensitiveStringDescriptor descriptor) {
        Field field = descriptor.getField();
        try {
            ensureAccessible(field);
            String value = (String) field.get(descriptor.getParent());
            if (StringUtils.isBlank(value)) {
                return;
            }
            // Any non-blank value is replaced by the annotation's maskValue, whatever its content.
            // Blank values were returned early, so they stay blank rather than being masked.
            String mask = descriptor.annotation().maskValue();
            field.set(descriptor.getParent(), mask);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not mask sensitive field " + field, ex);
        }
    }

    @SuppressWarnings("squid:S3011")
    private static void ensureAccessible(Field field) {
        // Called before each read and write; setAccessible(true) lets get and set reach private
        // fields.
        field.setAccessible(true);
    }

    private static SensitiveFieldDescriptor.SensitiveStringDescriptor castDescriptor(
            SensitiveFieldDescriptor descriptor) {
        // Every public entry point calls this first. Passing a DynamicSensitiveObjectDescriptor
        // throws IllegalArgumentException naming its class.
        if (descriptor instanceof SensitiveFieldDescriptor.SensitiveStringDescriptor d) {
            return d;
        }
        throw new IllegalArgumentException(
                "SensitiveStringFieldHandler supports only SensitiveStringDescriptor, got "
                        + descriptor.getClass().getName());
    }
}
