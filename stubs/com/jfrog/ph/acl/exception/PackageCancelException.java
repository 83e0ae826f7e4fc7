// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Thrown by a listener to veto the storage operation it is told about; the status goes to the
 * caller of that operation.
 */
public class PackageCancelException extends PackageException {

    public PackageCancelException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }
}
