// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.bridge;

/**
 * What the outbox needs from the application of one tenant.
 */
@FunctionalInterface
public interface OutboxAppBridge {

    OutboxDatabaseBridge getDatabaseBridge();
}
