package org.talleto.event;

import jakarta.annotation.Nullable;

import java.util.Collection;

/**
 * Hints carried by a node event. A hint is stored as one string: the prefix of its type followed by its value,
 * e.g. {@code "sha1:abc..."}.
 */
public enum EventHintType {
    Sha1Checksum("sha1:"),
    Sha256Checksum("sha256:"),
    BinLength("length:"),
    RemoveRepo("remove-repo:"),
    ReplicationAllowed("replication-allowed:"),
    FederatedReplication("federated-replication:"),
    PackageIndexExtraInfo("package-index-extra-info:");

    private final String prefix;

    EventHintType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * @return true if the hint string is of this type
     */
    public boolean matches(@Nullable String hint) {
        return hint != null && hint.startsWith(prefix);
    }

    /**
     * @return the value of the first hint of the given type, or null if there is none
     */
    @Nullable
    public static String getValue(@Nullable Collection<String> hints, EventHintType type) {
        if (hints == null) {
            return null;
        }
        for (String hint : hints) {
            if (type.matches(hint)) {
                return hint.substring(type.prefix.length());
            }
        }
        return null;
    }
}
