package org.talleto.repo;

/**
 * One repository of a config reload.
 */
public interface RepoConfigChangeReload {

    String getRepoKey();
}
