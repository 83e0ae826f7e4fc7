/*
 * Runs validate, encrypt, key-rotation re-encrypt, decrypt and mask on one reflected field of a
 * parent object, for descriptors of the DynamicSensitiveObjectDescriptor kind. Each public
 * operation first casts the descriptor. It then times an internal method that reads the field
 * value, resolves the handler class named by the descriptor's annotation into a bean, and passes
 * the value to that bean. Only mask writes a result back into the field; the other operations
 * leave the field reference as it was. In validate, reflective failures become
 * IllegalArgumentException; in the other operations, reflective and handler failures become
 * IllegalStateException.
 */
package org.talleto.sensitive.fields;

import java.lang.reflect.Field;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.DynamicSensitiveKeyRotationCapable;
import org.talleto.api.config.DynamicSensitiveValueHandler;
import org.talleto.util.StopWatchUtil;
import org.jfrog.security.crypto.EncryptionWrapper;
import org.slf4j.event.Level;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component. It declares no fields, so one instance serves every descriptor
 * passed to it.
 */
@Component
@Slf4j
public class DynamicSensitiveFieldHandler implements SensitiveFieldHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports(SensitiveFieldDescriptor descriptor) {
        // Returns false for any other descriptor subtype, and for null, since instanceof on null
        // is false.
        return descriptor instanceof SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(SensitiveFieldDescriptor descriptor) {
        // The cast happens before the timed block, so a descriptor of the wrong kind fails with
        // IllegalArgumentException before any timing or logging.
        SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(log, Level.DEBUG, "@DynamicSensitive validate took: {}ms",
                () -> validateInternal(dynamicDescriptor));
    }

    /**
     * Checks the declared field type first, then reads the field and passes its value, which may
     * be null, to the handler's validate. Only reflective failures are rewrapped as
     * IllegalArgumentException; a RuntimeException from the handler propagates unchanged.
     */
    void validateInternal(SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor descriptor) {
        Field field = descriptor.getField();
        // This type check runs only on the validate path; encrypt, decrypt, mask and key rotation
        // do not repeat it.
        assertLegalDynamicSensitiveFieldType(field);

        try {
            // Without this, Field.get on a non-public field throws IllegalAccessException, which
            // would surface as the IllegalArgumentException below.
            ensureAccessible(field);
            Object value = field.get(descriptor.getParent());
            DynamicSensitiveValueHandler<Object> handler = resolveHandler(
                    descriptor.annotation().handler());
            handler.validate(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(
                    "Could not validate dynamic sensitive field " + descriptor.getField(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encrypt(SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(log, Level.DEBUG, "@DynamicSensitive encrypt took: {}ms",
                () -> encryptInternal(dynamicDescriptor));
    }

    /**
     * Nothing is written back to the field afterwards, so any effect of encryption must happen
     * inside the value object the handler receives.
     */
    void encryptInternal(SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor descriptor) {
        try {
            Field field = descriptor.getField();
            ensureAccessible(field);
            Object value = field.get(descriptor.getParent());
            DynamicSensitiveValueHandler<Object> handler = resolveHandler(
                    descriptor.annotation().handler());
            handler.encrypt(value);
        } catch (ReflectiveOperationException e) {
            // Reflective and handler failures both end as IllegalStateException naming the field,
            // with the original exception kept as the cause.
            log.debug("Could not encrypt dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to encrypt dynamic sensitive field " + descriptor.getField(), e);
        } catch (RuntimeException e) {
            log.debug("Handler failed to encrypt dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to encrypt dynamic sensitive field " + descriptor.getField(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encryptForKeyRotation(EncryptionWrapper newArtifactoryWrapper,
                                      SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(log, Level.DEBUG, "@DynamicSensitive encryptForKeyRotation took: {}ms",
                () -> encryptForKeyRotationInternal(newArtifactoryWrapper, dynamicDescriptor));
    }

    void encryptForKeyRotationInternal(EncryptionWrapper newArtifactoryWrapper,
                                       SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor descriptor) {
        // Checked before the try, so a null wrapper fails with NullPointerException rather than
        // being wrapped by the catch blocks below.
        Objects.requireNonNull(newArtifactoryWrapper, "newArtifactoryWrapper");
        try {
            Field field = descriptor.getField();
            ensureAccessible(field);
            Object value = field.get(descriptor.getParent());
            DynamicSensitiveValueHandler<Object> handler = resolveHandler(descriptor.annotation().handler());

            // A handler supports rotation only if it also implements
            // DynamicSensitiveKeyRotationCapable; a plain value handler fails here, and the
            // message names both classes.
            if (!(handler instanceof DynamicSensitiveKeyRotationCapable)) {
                throw new IllegalStateException("Key rotation is not supported for @DynamicSensitive handler "
                        + handler.getClass().getName() + "; implement "
                        + DynamicSensitiveKeyRotationCapable.class.getName());
            }

            ((DynamicSensitiveKeyRotationCapable<Object>) handler)
                    .encryptForKeyRotation(newArtifactoryWrapper, value);
        } catch (ReflectiveOperationException e) {
            log.debug("Could not re-encrypt dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to re-encrypt dynamic sensitive field " + descriptor.getField(), e);
        } catch (IllegalStateException e) {
            // Rethrows IllegalStateException unchanged, so the unsupported-handler error above is
            // not wrapped a second time. An IllegalStateException thrown by the handler itself
            // also passes through here, without the debug log.
            throw e;
        } catch (RuntimeException e) {
            log.debug("Handler failed to re-encrypt dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to re-encrypt dynamic sensitive field " + descriptor.getField(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void decrypt(SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(log, Level.DEBUG, "@DynamicSensitive decrypt took: {}ms",
                () -> decryptInternal(dynamicDescriptor));
    }

    /**
     * Follows the same read, resolve and delegate path as encryption, but calls the handler's
     * decrypt. The field reference is not replaced.
     */
    void decryptInternal(SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor descriptor) {
        try {
            Field field = descriptor.getField();
            ensureAccessible(field);
            Object value = field.get(descriptor.getParent());
            DynamicSensitiveValueHandler<Object> handler = resolveHandler(
                    descriptor.annotation().handler());
            handler.decrypt(value);
        } catch (ReflectiveOperationException e) {
            log.debug("Could not decrypt dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to decrypt dynamic sensitive field " + descriptor.getField(), e);
        } catch (RuntimeException e) {
            log.debug("Handler failed to decrypt dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to decrypt dynamic sensitive field " + descriptor.getField(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mask(SensitiveFieldDescriptor descriptor) {
        SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicDescriptor = castDescriptor(descriptor);
        StopWatchUtil.measureAndLogTime(log, Level.DEBUG, "@DynamicSensitive mask took: {}ms",
                () -> maskInternal(dynamicDescriptor));
    }

    /**
     * Unlike the other operations, stores the handler's return value back into the field. If mask
     * returns a new object or null, the parent then holds that.
     */
    void maskInternal(SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor descriptor) {
        try {
            Field field = descriptor.getField();
            ensureAccessible(field);
            Object value = field.get(descriptor.getParent());
            DynamicSensitiveValueHandler<Object> handler = resolveHandler(
                    descriptor.annotation().handler());
            Object masked = handler.mask(value);
            // Writes to the same parent the value was read from. If the handler throws, this set
            // is skipped and the field keeps its unmasked value.
            field.set(descriptor.getParent(), masked);
        } catch (ReflectiveOperationException e) {
            // Surface the failure rather than silently continuing; the config may still
            // contain unmasked data.
            log.debug("Could not mask dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to mask dynamic sensitive field " + descriptor.getField()
                            + "; config may still contain unmasked data", e);
        } catch (RuntimeException e) {
            log.debug("Handler failed to mask dynamic sensitive field {}", descriptor.getField(), e);
            throw new IllegalStateException(
                    "Failed to mask dynamic sensitive field " + descriptor.getField()
                            + "; config may still contain unmasked data", e);
        }
    }

    /**
     * Every operation resolves the handler again through this method; nothing is cached on this
     * class.
     */
    private DynamicSensitiveValueHandler<Object> resolveHandler(
            Class<? extends DynamicSensitiveValueHandler<?>> handlerClass) {
        // The field value is passed as Object, so a mismatch between the handler's type and the
        // field's type only shows up when the handler uses the value.
        return DynamicSensitiveHandlerResolver.resolve(handlerClass);
    }

    /**
     * Checks only the declared type. For example, a field declared int or Integer fails, while a
     * field declared Object or List passes even if it holds a String at run time.
     */
    private static void assertLegalDynamicSensitiveFieldType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class || type.isPrimitive() || isBoxedPrimitive(type)) {
            throw new IllegalArgumentException(
                    "@DynamicSensitive must not be used on String, primitive, or primitive wrapper types; "
                            + "use @Sensitive for String. Field: "
                            + field.getDeclaringClass().getSimpleName() + "." + field.getName());
        }
    }

    private static boolean isBoxedPrimitive(Class<?> type) {
        return type == Integer.class || type == Long.class || type == Double.class || type == Float.class
                || type == Boolean.class || type == Byte.class || type == Short.class || type == Character.class;
    }

    private static void ensureAccessible(Field field) {
        field.setAccessible(true);
    }

    /**
     * A null descriptor fails the instanceof test and then throws NullPointerException from
     * getClass while the message is built, not IllegalArgumentException.
     */
    private static SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor castDescriptor(
            SensitiveFieldDescriptor descriptor) {
        if (descriptor instanceof SensitiveFieldDescriptor.DynamicSensitiveObjectDescriptor dynamicSensitiveObjectDescriptor) {
            return dynamicSensitiveObjectDescriptor;
        }
        throw new IllegalArgumentException("DynamicSensitiveFieldHandler supports only DynamicSensitiveObjectDescriptor, got "
                + descriptor.getClass().getName());
    }
}
