// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;

/**
 * Event queue controls for the package handler.
 */
public interface PackageEventService {

    /**
     * Restarts the incremental index queue of the repository, if it has one.
     */
    void resetQueueIfExist(String repoKey) throws PackageException;
}
