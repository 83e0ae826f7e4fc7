/*
 * Three sync states whose lowercase display names are what Jackson writes and reads. fromValue
 * does an exact, case-sensitive match against each display name.
 */
package org.talleto.federation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SyncStatus {
    FEDERATED("federated"),
    DELAYED("delayed"),
    OUT_OF_SYNC("out_of_sync");

    private final String displayName;

    SyncStatus(String displayName) {
        this.displayName = displayName;
    }

    @JsonValue
    public String getDisplayName() {
        return displayName;
    }

    @JsonCreator
    public static SyncStatus fromValue(String value) {
        for (SyncStatus status : SyncStatus.values()) {
            if (status.getDisplayName().equals(value)) {
                return status;
            }
        }
        // An unknown or null value yields null rather than an exception, so callers must check the
        // result.
        return null;
    }
}
