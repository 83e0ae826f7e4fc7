package org.talleto.security;

import java.util.Arrays;

/**
 * Whether a user may log in.
 */
public enum ArtifactoryUserStatus {
    ENABLED("enabled"),
    DISABLED("disabled"),
    LOCKED("locked");

    private final String value;

    ArtifactoryUserStatus(String value) {
        this.value = value;
    }

    /**
     * @return the status of that value (case-insensitive), ENABLED for a null or unknown value
     */
    public static ArtifactoryUserStatus getByValue(String value) {
        return Arrays.stream(values())
                .filter(status -> status.value.equalsIgnoreCase(value))
                .findFirst()
                .orElse(ENABLED);
    }
}
