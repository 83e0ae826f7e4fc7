// Stand-in for the outside platform-federation client library: the members this program calls.
package com.jfrog.platformfederation.client;

/**
 * Client of the platform federation service. This stand-in holds the settings it was built with and
 * talks to no server.
 */
public class PlatformFederationClient implements AutoCloseable {

    private final PlatformFederationClientBuilder settings;
    private volatile boolean closed;

    PlatformFederationClient(PlatformFederationClientBuilder settings) {
        this.settings = settings;
    }

    public static PlatformFederationClientBuilder builder() {
        return new PlatformFederationClientBuilder();
    }

    @Override
    public void close() {
        closed = true;
    }
}
