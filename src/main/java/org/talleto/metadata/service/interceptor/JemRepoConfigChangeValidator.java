/*
 * Rejects repository configuration changes that would create or update a Jem repository as
 * federated, by throwing a ConfigurationException. validate splits the changes by create and
 * update action and checks each group separately, so the message names the action involved. Create
 * changes are checked first; if both groups contain an offending repo, the message says "create".
 * Changes with any other action are not checked.
 */
package org.talleto.metadata.service.interceptor;

import java.util.List;
import java.util.Objects;

import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.springframework.stereotype.Component;

/*
 * JEM does not allow Federated repositories, fail early and fail fast.
 */
@Component
public class JemRepoConfigChangeValidator implements RepoConfigChangeValidator {

    @Override
    public void validate(RepoConfigChanges repoConfigChanges) {
        final List<RepoConfigChange> createChanges = repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_CREATE);
        final List<RepoConfigChange> updateChanges = repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_UPDATE);

        validateChanges(createChanges, "create");
        validateChanges(updateChanges, "update");
    }

    private void validateChanges(List<RepoConfigChange> changes, String action) {
        if (containsFederatedJemRepo(changes)) {
            throw new ConfigurationException("JEM repositories cannot be federated. Action attempted: " + action);
        }
    }

    private boolean containsFederatedJemRepo(List<RepoConfigChange> changes) {
        // Uses the new configuration of each change, ignoring changes whose new configuration is
        // null. distinct removes equal configurations before matching, which does not change the
        // result.
        return changes.stream()
            .map(RepoConfigChange::getNewRepoConfig)
            .filter(Objects::nonNull)
            .distinct()
            .anyMatch(this::isFederatedJemRepo);
    }

    private boolean isFederatedJemRepo(RepoConfig repo) {
        // Both conditions must hold; a Jem repo of any other repo type passes, and so does a
        // federated repo of any other package type.
        return RepoType.Jem == repo.getPackageType() && RepoDetailsType.FEDERATED == repo.getRepoType();
    }

}
