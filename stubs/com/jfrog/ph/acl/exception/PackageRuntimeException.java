// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Unchecked carrier of a package failure, for paths that cannot throw a checked exception.
 */
public class PackageRuntimeException extends RuntimeException {
    private final int status;
    private final String publicReason;
    private final String internalReason;

    public PackageRuntimeException(int status, String publicReason, String internalReason, Throwable cause) {
        super(internalReason, cause);
        this.status = status;
        this.publicReason = publicReason;
        this.internalReason = internalReason;
    }

    public int getStatus() {
        return status;
    }

    public String getPublicReason() {
        return publicReason;
    }

    public String getInternalReason() {
        return internalReason;
    }
}
