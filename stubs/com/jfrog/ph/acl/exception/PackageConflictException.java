// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 409: the request conflicts with the stored state.
 */
public class PackageConflictException extends PackageException {
    public PackageConflictException(String message) {
        super(409, message, message);
    }
}
