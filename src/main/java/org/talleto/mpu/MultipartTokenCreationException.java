/*
 * Defines an unchecked exception for failed multipart upload token creation, with every
 * constructor delegating to the two-argument one.
 */
package org.talleto.mpu;

public class MultipartTokenCreationException extends RuntimeException {
    public MultipartTokenCreationException() {
        this(null, null);
    }
    public MultipartTokenCreationException(String message) {
        this(message, null);
    }
    public MultipartTokenCreationException(Throwable cause) {
        // A null cause yields a null message.
        this(cause != null ? cause.getMessage() : null, cause);
    }
    public MultipartTokenCreationException(String message, Throwable cause) {
        super(message);
        // The cause is attached only when non-null.
        if (cause != null) {
            super.initCause(cause);
        }
    }
}
