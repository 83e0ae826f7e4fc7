/*
 * Checks whether the current user may save new repository configurations, one at a time or as a
 * collection.
 */
package org.talleto.repo.service.validation;

import java.util.Collection;

import org.talleto.model.RepoConfig;

public interface ProjectAdminRepoConfigValidator {
    void validate(RepoConfig newRepo);

    void validate(Collection<? extends RepoConfig> newRepos);
}
