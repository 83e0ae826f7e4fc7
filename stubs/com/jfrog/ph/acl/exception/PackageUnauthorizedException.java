// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 401: the caller must authenticate.
 */
public class PackageUnauthorizedException extends PackageException {
    public PackageUnauthorizedException(String message) {
        super(401, message, message);
    }
}
