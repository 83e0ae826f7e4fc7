package org.talleto.federation;

/**
 * Federation status of the artifacts of a repository.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class FederatedArtifactsStatusInfo {
}
