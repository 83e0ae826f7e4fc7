// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Resolving an item through a virtual repository failed (status 500).
 */
public class PackageVirtualTraversalException extends PackageException {
    private static final int SC_INTERNAL_SERVER_ERROR = 500;

    public PackageVirtualTraversalException(String message) {
        super(SC_INTERNAL_SERVER_ERROR, message, message);
    }
}
