// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 400: the request cannot be served as given.
 */
public class PackageBadRequestException extends PackageException {
    private static final int SC_BAD_REQUEST = 400;

    public PackageBadRequestException(String message) {
        super(SC_BAD_REQUEST, message, message);
    }
}
