// Stand-in for the outside application-trust client library: the members this program calls.
package com.jfrog.apptrust.client;

import java.io.Closeable;
import java.io.IOException;

/**
 * Client of the application-trust service.
 */
public interface ApptrustClient extends Closeable {

    /**
     * @return the client of the package endpoints
     */
    PackagesClient packagesClient();

    /**
     * @return true when the service answers
     */
    boolean ping();

    @Override
    void close() throws IOException;
}
