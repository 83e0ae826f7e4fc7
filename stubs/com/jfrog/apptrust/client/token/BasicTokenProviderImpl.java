// Stand-in for the outside application-trust client library: the members this program calls.
package com.jfrog.apptrust.client.token;

import org.jfrog.access.client.AccessClient;

/**
 * Provides the access tokens of the client calls, taken from the access client of the server.
 */
public class BasicTokenProviderImpl {

    private final AccessClient accessClient;

    public BasicTokenProviderImpl(AccessClient accessClient) {
        this.accessClient = accessClient;
    }
}
