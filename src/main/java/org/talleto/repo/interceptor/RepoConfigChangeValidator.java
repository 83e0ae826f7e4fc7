package org.talleto.repo.interceptor;

/**
 * Checks repository config changes before they are saved.
 */
public interface RepoConfigChangeValidator {

    /**
     * @throws org.talleto.config.ConfigurationException when a change is not allowed
     */
    void validate(RepoConfigChanges repoConfigChanges);
}
