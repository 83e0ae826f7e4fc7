// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * A repository configuration value could not be read or is invalid; the status is given.
 */
public class PackageRepoDescriptorException extends PackageException {

    public PackageRepoDescriptorException(int status, String publicReason, String internalReason) {
        super(status, publicReason, internalReason);
    }

    public PackageRepoDescriptorException(int status, String publicReason, String internalReason, Throwable cause) {
        super(status, publicReason, internalReason, cause);
    }
}
