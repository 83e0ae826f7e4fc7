// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 403: curation blocks the package. The message is shown to the client.
 */
public class PackageBlockedByCurationException extends PackageCurationException {
    private static final int SC_FORBIDDEN = 403;

    public PackageBlockedByCurationException(String message) {
        super(SC_FORBIDDEN, message, message);
    }
}
