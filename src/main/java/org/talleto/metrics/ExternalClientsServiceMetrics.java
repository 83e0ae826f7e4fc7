package org.talleto.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Times the requests that the server sends to outside services (remote repositories and other
 * clients), per kind of client, in the global meter registry.
 */
public final class ExternalClientsServiceMetrics {

    public static final String REQUESTS_TIMER = "external.clients.requests";
    static final String CLIENT_TAG = "client";

    private ExternalClientsServiceMetrics() {
    }

    /**
     * @param client         kind of client, for example "remote"
     * @param durationMillis duration of the request in milliseconds
     */
    public static void recordRequest(String client, long durationMillis) {
        Timer.builder(REQUESTS_TIMER)
                .description("Time of the requests sent to outside services")
                .tag(CLIENT_TAG, client)
                .register(Metrics.globalRegistry)
                .record(durationMillis, TimeUnit.MILLISECONDS);
    }
}
