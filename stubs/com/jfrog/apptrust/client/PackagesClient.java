// Stand-in for the outside application-trust client library: the members this program calls.
package com.jfrog.apptrust.client;

import com.jfrog.apptrust.v1.packages.PackageVersionCreatedRequest;

/**
 * The package endpoints of the application-trust service.
 */
public interface PackagesClient {

    /**
     * Reports a new package version of an application.
     *
     * @throws IllegalStateException when the version was already reported ("... already exists") or
     *                               the client is closed
     */
    void notifyPackageCreated(PackageVersionCreatedRequest request);
}
