// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * A downloaded artifact failed its content check.
 */
public class PackageVerificationException extends PackageException {

    public PackageVerificationException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
