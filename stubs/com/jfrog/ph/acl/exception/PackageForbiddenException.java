// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

import java.util.Map;

/**
 * Status 403: the caller lacks permission, or the artifact is blocked.
 */
public class PackageForbiddenException extends PackageException {
    private static final int SC_FORBIDDEN = 403;
    private static final String FORBIDDEN = "Forbidden";

    public PackageForbiddenException() {
        this(FORBIDDEN);
    }

    public PackageForbiddenException(String message) {
        super(SC_FORBIDDEN, message, message);
    }

    public PackageForbiddenException(String publicReason, String internalReason) {
        super(SC_FORBIDDEN, publicReason, internalReason);
    }

    public PackageForbiddenException(String publicReason, String internalReason, Throwable cause) {
        super(SC_FORBIDDEN, publicReason, internalReason, cause);
    }

    public PackageForbiddenException(String publicReason, String internalReason, Map<String, String> headers) {
        super(SC_FORBIDDEN, publicReason, internalReason, headers);
    }
}
