/*
 * Unchecked exception wrapping a cause together with an integer status code that callers can read.
 */
package org.talleto.federation.exceptions;

import lombok.Getter;

@Getter
public class BinariesTaskException extends RuntimeException {

    private final int statusCode;

    public BinariesTaskException(String message, Throwable cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
