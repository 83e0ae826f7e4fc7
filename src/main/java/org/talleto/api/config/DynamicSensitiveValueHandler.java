package org.talleto.api.config;

/**
 * Handles a sensitive configuration value whose secret parts depend on its content (a field marked
 * {@code @DynamicSensitive}). The value is changed in place: encrypt, decrypt and the key rotation
 * work on the object given; mask returns the masked value to store in the field.
 */
public interface DynamicSensitiveValueHandler<T> {

    /**
     * @throws IllegalArgumentException when the value cannot be handled
     */
    void validate(T value);

    void encrypt(T value);

    void decrypt(T value);

    /**
     * @return the value with its secret parts masked
     */
    T mask(T value);

    /**
     * @param delimiter separator of the path segments
     * @return the paths, relative to the value, of its secret leaves
     */
    Iterable<String> sensitiveLeafPaths(T value, String delimiter);
}
