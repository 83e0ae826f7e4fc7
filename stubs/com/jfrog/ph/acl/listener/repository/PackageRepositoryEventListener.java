// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.repository;

import com.jfrog.ph.acl.exception.PackageException;

/**
 * Told about events on a whole repository, such as an import.
 */
@FunctionalInterface
public interface PackageRepositoryEventListener {

    void handleEvent(PackageRepositoryEventContext eventContext) throws PackageException;
}
