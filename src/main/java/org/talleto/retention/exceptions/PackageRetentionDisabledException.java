/*
 * Unchecked exception for the package-retention-disabled case; it only carries a message.
 */
package org.talleto.retention.exceptions;

public class PackageRetentionDisabledException extends RuntimeException {

    public PackageRetentionDisabledException(String msg) {
        super(msg);
    }
}
