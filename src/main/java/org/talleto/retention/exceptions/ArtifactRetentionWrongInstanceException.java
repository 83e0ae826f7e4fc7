/*
 * Unchecked exception for the artifact-retention-wrong-instance case; it only carries a message.
 */
package org.talleto.retention.exceptions;

public class ArtifactRetentionWrongInstanceException extends RuntimeException {

    public ArtifactRetentionWrongInstanceException(String message) {
        super(message);
    }

}
