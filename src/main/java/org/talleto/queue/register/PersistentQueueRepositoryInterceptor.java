/*
 * Keeps queue registrations in step with saved repository changes. After a save it deregisters
 * each repository deleted in that save, then registers each repository created in it. Local,
 * federated, remote and virtual repositories are handled alike, and any other config action leaves
 * the queues untouched.
 */
package org.talleto.queue.register;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.springframework.stereotype.Component;

/**
 * Spring injects the registration service by the constructor parameter name given here.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("queueRegistrationService")))
@Component
public class PersistentQueueRepositoryInterceptor implements RepoConfigChangeInterceptor {

    private final PersistentQueueRegistrationService queueRegistrationService;

    @Override
    public void onAfterSave(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {

        // A repository type absent from the map counts as having no changes, so a save that
        // touches only some types still passes through.
        List<RepoConfigChange> localRepoConfigChanges = repoConfigChanges.getOrDefault(RepoDetailsType.LOCAL, List.of());
        List<RepoConfigChange> federatedRepoConfigChanges = repoConfigChanges.getOrDefault(RepoDetailsType.FEDERATED, List.of());
        List<RepoConfigChange> remoteRepoConfigChanges = repoConfigChanges.getOrDefault(RepoDetailsType.REMOTE, List.of());
        List<RepoConfigChange> virtualRepoConfigChanges = repoConfigChanges.getOrDefault(RepoDetailsType.VIRTUAL, List.of());

        Stream.of(localRepoConfigChanges, federatedRepoConfigChanges, remoteRepoConfigChanges, virtualRepoConfigChanges)
                .flatMap(Collection::stream)
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_DELETE.equals(repoConfigChange.getConfigAction()))
                .map(RepoConfigChange::getRepoKey)
                .forEach(queueRegistrationService::deRegisterRepository);

        // Handling deletions before creations means a key deleted and recreated in one save ends
        // up registered.
        Stream.of(localRepoConfigChanges, federatedRepoConfigChanges, remoteRepoConfigChanges, virtualRepoConfigChanges)
                .flatMap(Collection::stream)
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction()))
                .map(RepoConfigChange::getRepoKey)
                .forEach(queueRegistrationService::registerRepository);

    }
}
