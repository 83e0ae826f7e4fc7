// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.exceptions;

/**
 * A signed download URL could not be made or verified.
 */
public class SignedUrlException extends RuntimeException {

    public SignedUrlException(String message) {
        super(message);
    }

    public SignedUrlException(String message, Throwable cause) {
        super(message, cause);
    }
}
