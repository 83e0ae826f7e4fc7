/*
 * Checked exception that carries only a message string.
 */
package org.talleto.metrics.exception;

public class MaxSizeExceededException extends Exception {
    public MaxSizeExceededException(String s) {
        super(s);
    }
}
