package org.talleto.repo;

/**
 * State of the move of the federation handling to the federation service. No member is read by
 * the server core yet.
 */
public class FederationMigrationStatus {
}
