package org.talleto.storage.fs.service;

import java.util.Set;

import org.talleto.storage.RepoStorageSummary;

/**
 * Queries over the stored items (the nodes table).
 */
public interface FileService {

    /**
     * @return the folders, files and bytes of every repository
     */
    Set<RepoStorageSummary> getRepositoriesStorageSummary();
}
