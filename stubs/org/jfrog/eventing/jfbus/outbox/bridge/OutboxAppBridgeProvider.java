// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.bridge;

/**
 * The application bridge per tenant.
 */
public interface OutboxAppBridgeProvider {

    OutboxAppBridge getAppBridge(String tenantId);
}
