package org.talleto.model;

import jakarta.annotation.Nullable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Deep copies of repository configs, made through their JSON form so that no part is shared with
 * the original.
 */
public final class RepoConfigCopyFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private RepoConfigCopyFactory() {
    }

    /**
     * @return a deep copy of the same class as {@code config}, or null for null
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends RepoConfig> T copy(@Nullable T config) {
        if (config == null) {
            return null;
        }
        try {
            return (T) MAPPER.treeToValue(MAPPER.valueToTree(config), RepoConfig.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to copy the config of repository '" + config.getKey() + "'", e);
        }
    }
}
