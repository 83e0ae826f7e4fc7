package org.talleto.repo;

/**
 * The client of the federation service; the federated repository service is initialised after it.
 */
public interface FederationClientService {
}
