package org.talleto.repo;

/**
 * The federation service could not be reached or refused a request.
 */
public class ArtifactoryFederationServiceException extends Exception {
}
