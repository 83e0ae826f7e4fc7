/*
 * Holds two implementations of one service type and returns one of them from getService, based on
 * a test each subclass supplies.
 */
package org.talleto.federation;

import org.talleto.federated.service.FederationService;

public abstract class FederationServiceProxy<T extends FederationService> {

    T rtfsService;
    T legacyService;

    protected FederationServiceProxy(T rtfsService, T legacyService) {
        this.rtfsService = rtfsService;
        this.legacyService = legacyService;
    }

    protected T getRtfsService() {
        return rtfsService;
    }

    protected T getLegacyService() {
        return legacyService;
    }

    public T getService() {
        // Evaluated on every call, so the returned implementation can change between calls.
        return shouldUseFederationService() ? getRtfsService() : getLegacyService();
    }

    protected abstract boolean shouldUseFederationService();

}
