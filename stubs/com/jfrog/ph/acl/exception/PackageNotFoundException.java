// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 404: the artifact or path was not found.
 */
public class PackageNotFoundException extends PackageException {
    private static final int SC_NOT_FOUND = 404;
    private static final String NOT_FOUND = "Not found";

    public PackageNotFoundException() {
        this(NOT_FOUND);
    }

    public PackageNotFoundException(String message) {
        super(SC_NOT_FOUND, message, message);
    }

    public PackageNotFoundException(String message, Throwable cause) {
        super(SC_NOT_FOUND, message, message, cause);
    }
}
