// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.bridge;

/**
 * One bridge for every tenant (single-tenant application).
 */
public class SingleTenantAppBridgeProvider implements OutboxAppBridgeProvider {

    private final OutboxAppBridge appBridge;

    public SingleTenantAppBridgeProvider(OutboxAppBridge appBridge) {
        this.appBridge = appBridge;
    }

    @Override
    public OutboxAppBridge getAppBridge(String tenantId) {
        return appBridge;
    }
}
