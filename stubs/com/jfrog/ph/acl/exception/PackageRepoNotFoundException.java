// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 404: the repository does not exist.
 */
public class PackageRepoNotFoundException extends PackageNotFoundException {
    public PackageRepoNotFoundException(String message) {
        super(message);
    }
}
