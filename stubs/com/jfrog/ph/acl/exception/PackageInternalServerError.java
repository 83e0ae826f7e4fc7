// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 500: an unexpected server-side failure.
 */
public class PackageInternalServerError extends PackageException {
    private static final int SC_INTERNAL_SERVER_ERROR = 500;

    public PackageInternalServerError(String message) {
        super(SC_INTERNAL_SERVER_ERROR, message, message);
    }

    public PackageInternalServerError(String message, Throwable cause) {
        super(SC_INTERNAL_SERVER_ERROR, message, message, cause);
    }
}
