/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package org.talleto.cleanup.exceptions;

public class PackageCleanupDisabledException extends RuntimeException {
    public PackageCleanupDisabledException(String msg) {
        super(msg);
    }
}
