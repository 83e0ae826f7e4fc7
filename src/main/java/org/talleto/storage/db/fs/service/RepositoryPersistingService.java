package org.talleto.storage.db.fs.service;

/**
 * Writes the repository configurations held in memory to the repository configs table.
 */
public interface RepositoryPersistingService {

    /**
     * Persists the configurations changed since the last run.
     */
    void persist();
}
