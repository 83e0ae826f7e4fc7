/*
 * Unchecked IllegalStateException subtype, raised when pairing is attempted while a cold-storage
 * pair already exists.
 */
package org.talleto.servicetrust.cold;

public class ArtifactRetentionBindException extends IllegalStateException {

    public ArtifactRetentionBindException(String message) {
        super(message);
    }
}
