package org.talleto.federated.service;

/**
 * Marker of the federation services that exist both as a federation-service client and as a
 * legacy in-process implementation.
 */
public interface FederationService {
}
