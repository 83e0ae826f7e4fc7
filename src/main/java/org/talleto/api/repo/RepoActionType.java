package org.talleto.api.repo;

/**
 * What is done to a repository's config.
 */
public enum RepoActionType {
    CREATE,
    UPDATE,
    DELETE
}
