// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Curation could not be applied to package metadata (status 500 unless a subclass says otherwise).
 */
public class PackageCurationException extends PackageException {
    private static final int SC_INTERNAL_SERVER_ERROR = 500;

    public PackageCurationException(String message) {
        super(SC_INTERNAL_SERVER_ERROR, message, message);
    }

    protected PackageCurationException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
