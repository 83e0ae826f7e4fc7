package org.talleto.repo;

/**
 * Answer of the federation service to a priority change of a repository.
 * No member is read by the server core yet; the federation service defines its content.
 */
public class FederationPriorityUpdateRtfsResponse {
}
