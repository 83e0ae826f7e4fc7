package org.talleto.storage.db.repo.service;

import java.util.Set;

/**
 * Creates the root folders of new repositories in the storage (the nodes table), inside the
 * transaction that stores their configurations. A bean of the storage layer implements it; without
 * one, the repositories create their root folders themselves.
 */
public interface RepoRootFoldersCreator {

    /**
     * Creates the root folders of the keys that have none yet.
     */
    void createRootFolders(Set<String> repoKeys);
}
