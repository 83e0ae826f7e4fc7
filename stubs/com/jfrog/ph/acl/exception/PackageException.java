// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * A package-handler failure that carries an HTTP status, a reason fit for the client and a reason
 * for the log. The internal reason is the exception message.
 */
public class PackageException extends Exception {
    private final int status;
    private final String publicReason;
    private final String internalReason;
    private final Map<String, String> headers;

    public PackageException(int status, String publicReason, String internalReason) {
        this(status, publicReason, internalReason, (Throwable) null);
    }

    public PackageException(int status, String publicReason, String internalReason, Throwable cause) {
        super(internalReason, cause);
        this.status = status;
        this.publicReason = publicReason;
        this.internalReason = internalReason;
        this.headers = new HashMap<>();
    }

    /**
     * The headers are sent with the error response; a null map counts as none.
     */
    public PackageException(int status, String publicReason, String internalReason, Map<String, String> headers) {
        super(internalReason);
        this.status = status;
        this.publicReason = publicReason;
        this.internalReason = internalReason;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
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

    public Map<String, String> getHeaders() {
        return headers;
    }
}
