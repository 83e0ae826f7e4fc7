/*
 * Unchecked exception for a version mismatch between HA members. The mapper answers it with HTTP
 * 405.
 */
package org.talleto.repo.service.validation;

public class ArtifactoryVersionException extends RuntimeException{

    public ArtifactoryVersionException(String message) {
        super(message);
    }
}
