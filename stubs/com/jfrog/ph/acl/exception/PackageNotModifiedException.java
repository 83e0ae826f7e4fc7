// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

import java.util.Map;

/**
 * Status 304: the client's copy is current. The headers go back with the answer.
 */
public class PackageNotModifiedException extends PackageException {
    private static final int SC_NOT_MODIFIED = 304;
    private static final String NOT_MODIFIED = "Not modified";

    public PackageNotModifiedException(Map<String, String> headers) {
        super(SC_NOT_MODIFIED, NOT_MODIFIED, NOT_MODIFIED, headers);
    }
}
