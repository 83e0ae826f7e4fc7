/*
 * Authorises saving repository configurations. The caller must be a project admin of some project,
 * and a full admin passes outright. Any other project admin may only create local, remote, virtual
 * or release-bundle repositories. The single-repo form wraps its argument in a one-element set and
 * shares the collection check.
 */
package org.talleto.repo.service.validation;

import java.util.Collection;
import java.util.Set;

import org.talleto.api.security.AuthorizationException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectAdminRepoConfigValidatorImpl implements ProjectAdminRepoConfigValidator {

    private final AuthorizationService authService;
    private static final Set<RepoDetailsType> ALLOWED_REPO_TYPES = Set.of(
            RepoDetailsType.LOCAL,
            RepoDetailsType.REMOTE,
            RepoDetailsType.VIRTUAL,
            RepoDetailsType.RELEASE_BUNDLE);

    @Autowired
    public ProjectAdminRepoConfigValidatorImpl(AuthorizationService authService) {
        this.authService = authService;
    }

    @Override
    public void validate(RepoConfig newRepo) {
        // A null repo is accepted without any checks.
        if (newRepo == null) {
            return;
        }
        Set<RepoConfig> repos = Set.of(newRepo);
        validate(repos);
    }

    @Override
    public void validate(Collection<? extends RepoConfig> newRepos) {
        // A null collection returns before any authorisation check, while an empty one still needs
        // project-admin rights.
        if (newRepos == null) {
            return;
        }
        if (!authService.isAnyProjectAdmin()) {
            throw new AuthorizationException("Only an admin user can save the artifactory configuration.");
        }
        // Admins skip the repo-type check.
        if (authService.isAdmin()) {
            return;
        }

        // Ensure only allowed repo types are being created
        boolean validationFailed = false;
        StringBuilder stringBuilder = null;
        // Every disallowed repo is collected before throwing, so one exception names them all. For
        // example, with keys a (LOCAL), b and c of other types, the message ends with b,c.
        for (RepoConfig repoConfig : newRepos) {
            if (!ALLOWED_REPO_TYPES.contains(repoConfig.getRepoType())) {
                validationFailed = true;
                if (stringBuilder == null) {
                    stringBuilder = new StringBuilder("Project admin is not allowed to create repositories: ")
                            .append(repoConfig.getKey());
                } else {
                    stringBuilder.append(",").append(repoConfig.getKey());
                }
            }
        }

        if (validationFailed) {
            throw new AuthorizationException(stringBuilder.toString());
        }
    }
}
