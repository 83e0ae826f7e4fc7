// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common;

import java.util.Objects;

/**
 * Identity of a service in the platform: a service type and an instance id, formatted as
 * "type@instance" (e.g. "jfrt@01abc").
 */
public final class ServiceId {

    private final String serviceType;
    private final String instanceId;

    public ServiceId(String serviceType, String instanceId) {
        this.serviceType = Objects.requireNonNull(serviceType, "service type is required");
        this.instanceId = Objects.requireNonNull(instanceId, "instance id is required");
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceId other)) {
            return false;
        }
        return serviceType.equals(other.serviceType) && instanceId.equals(other.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceType, instanceId);
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
