package org.talleto.probes.tomcat;

import javax.management.ObjectName;

import lombok.Builder;

/**
 * Holds the static information and references of a Tomcat Connector
 */
@Builder
public record TomcatConnector(
        String name,
        long maxThreads,
        long maxConnections,
        ObjectName threadPool,
        ObjectName requestProcessor
) {
}
