// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common;

import java.util.Objects;

/**
 * Fully qualified token subject: "serviceId/kind/name", e.g. "jfrt@01abc/users/admin".
 */
public final class SubjectFQN {

    private final ServiceId serviceId;
    private final String kind;
    private final String name;

    public SubjectFQN(ServiceId serviceId, String kind, String name) {
        this.serviceId = Objects.requireNonNull(serviceId, "service id is required");
        this.kind = Objects.requireNonNull(kind, "kind is required");
        this.name = Objects.requireNonNull(name, "name is required");
    }

    public String getFormattedName() {
        return serviceId.getFormattedName() + "/" + kind + "/" + name;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
