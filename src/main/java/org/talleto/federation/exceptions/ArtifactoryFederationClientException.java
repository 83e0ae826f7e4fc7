/*
 * Unchecked exception carrying only a message, with no cause.
 */
package org.talleto.federation.exceptions;

public class ArtifactoryFederationClientException extends RuntimeException {

    public ArtifactoryFederationClientException(String message) {
        super(message);
    }
}
