/*
 * Unchecked exception for the artifact-retention-disabled case; it only carries a message.
 */
package org.talleto.retention.exceptions;

public class ArtifactRetentionDisabledException extends RuntimeException {

    public ArtifactRetentionDisabledException(String message) {
        super(message);
    }

}
