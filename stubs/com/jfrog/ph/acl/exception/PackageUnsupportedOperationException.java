// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 501: the operation is not supported.
 */
public class PackageUnsupportedOperationException extends PackageException {
    public PackageUnsupportedOperationException(String message) {
        super(501, message, message);
    }
}
