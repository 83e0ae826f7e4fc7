// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 404: the artifact exists but has expired and may not be served.
 */
public class PackageExpiredException extends PackageException {
    private static final int SC_NOT_FOUND = 404;

    public PackageExpiredException(String message) {
        super(SC_NOT_FOUND, message, message);
    }

    public PackageExpiredException(String message, Throwable cause) {
        super(SC_NOT_FOUND, message, message, cause);
    }
}
