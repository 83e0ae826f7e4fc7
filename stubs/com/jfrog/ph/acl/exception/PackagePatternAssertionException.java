// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

/**
 * Status 404: the path is refused by the repository's include or exclude patterns.
 */
public class PackagePatternAssertionException extends PackageException {
    private static final int SC_NOT_FOUND = 404;

    public PackagePatternAssertionException(String publicReason, String internalReason) {
        super(SC_NOT_FOUND, publicReason, internalReason);
    }
}
