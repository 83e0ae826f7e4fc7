/*
 * Checks and adjusts a pending batch of repository configuration changes before it is saved, so
 * that BuildInfo repositories stay local or federated and at least one of them survives. The batch
 * is grouped by repository kind. onBeforeSave merges the LOCAL and FEDERATED change lists, runs
 * two checks that throw ConfigurationException, and ends with a step that may rewrite the LOCAL
 * list in the caller's map. That last step reads the stored configuration and either adds a
 * default BuildInfo repository or turns the deletion of the default one back into an update.
 */
package org.talleto.repo.interceptor.config;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.system.suppliers.BuildInfoRepo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.descriptor.repo.RepoType.BuildInfo;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_DELETE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;
import static org.talleto.repo.RepoDetailsType.FEDERATED;
import static org.talleto.repo.RepoDetailsType.LOCAL;
import static org.talleto.repo.RepoDetailsType.REMOTE;
import static org.talleto.repo.RepoDetailsType.VIRTUAL;

@Slf4j
@Component
public class BuildInfoRepoConfigInterceptor implements RepoConfigChangeInterceptor {

    /**
     * This message is logged as a warning, not thrown; the save goes on once the deletion is
     * replaced by an update or a new repository.
     */
    private static final String ERR_DEL_BUILD_REPO = "Deletion of last BuildInfo repository is not allowed";

    private RepositoryConfigService repositoryConfigService;
    private CentralConfigService centralConfigService;

    @Autowired
    public void setCentralConfigService(CentralConfigService centralConfigService) {
        this.centralConfigService = centralConfigService;
    }

    @Autowired
    public void setRepositoryConfigService(RepositoryConfigService repositoryConfigService) {
        this.repositoryConfigService = repositoryConfigService;
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        // Stream.toList gives an unmodifiable list used only for lookups; later additions go into
        // the map's LOCAL list, not into this one.
        List<RepoConfigChange> localAndFederatedRepoChanges = Stream.of(
                repoConfigChanges.getOrDefault(LOCAL, List.of()),
                repoConfigChanges.getOrDefault(FEDERATED, List.of())
        ).flatMap(Collection::stream).toList();
        // The two checks run before anything is added, so a default repository added by the last
        // step is never counted against them.
        assertNoMoreThanOneDefaultBuildInfo(localAndFederatedRepoChanges);
        assertNoBuildInfoInRemoteVirtual(repoConfigChanges);
        addBuildInfoRepoIfNeeded(repoConfigChanges, localAndFederatedRepoChanges);
    }

    private void assertNoMoreThanOneDefaultBuildInfo(List<RepoConfigChange> localAndFederatedRepoChanges) {
        // Only creates and updates with a new config count. For example, a batch creating
        // BuildInfo repositories keyed artifactory-build-info and artifactory-build-info-1 counts
        // 2 and fails. A BuildInfo repository keyed builds is not counted at all.
        final boolean buildInfoRepoExists = localAndFederatedRepoChanges.stream()
                .filter(repoConfigChange -> REPO_CREATE == repoConfigChange.getConfigAction() ||
                        REPO_UPDATE == repoConfigChange.getConfigAction())
                .map(RepoConfigChange::getNewRepoConfig)
                .filter(Objects::nonNull)
                .filter(repo -> BuildInfo == repo.getPackageType())
                .filter(repo -> repo.getKey().startsWith("artifactory-build-info"))
                .count() > 1L;
        if (buildInfoRepoExists) {
            throw new ConfigurationException("Can't have more than one " + BuildInfo.getType() + " repository.");
        }
    }

    private void assertNoBuildInfoInRemoteVirtual(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        List<RepoConfigChange> remoteRepoConfigChanges = repoConfigChanges.getOrDefault(REMOTE, List.of());
        List<RepoConfigChange> virtualRepoConfigChanges = repoConfigChanges.getOrDefault(VIRTUAL, List.of());
        // Any create or update under REMOTE or VIRTUAL whose new config has BuildInfo type rejects
        // the whole batch; deletions there are ignored.
        final boolean isContainNonLocalBuildInfo = Stream.of(
                remoteRepoConfigChanges, virtualRepoConfigChanges
        ).flatMap(Collection::stream)
                .filter(repoConfigChange -> REPO_CREATE.equals(repoConfigChange.getConfigAction()) ||
                        REPO_UPDATE.equals(repoConfigChange.getConfigAction()))
                .map(RepoConfigChange::getNewRepoConfig)
                .filter(Objects::nonNull)
                .anyMatch(repo -> BuildInfo == repo.getPackageType());
        if (isContainNonLocalBuildInfo) {
            throw new ConfigurationException("Configuring a Remote/virtual " + BuildInfo.getType() + " repository is not allowed");
        }
    }

    private void addBuildInfoRepoIfNeeded(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges,
                                          List<RepoConfigChange> localAndFederatedRepoChanges) {
        List<RepoConfig> existingBuildInfoRepos = repositoryConfigService.getRepoConfigsByPackageType(BuildInfo);
        // With no BuildInfo repository stored, the batch must itself create or update one in the
        // local or federated lists; otherwise a default one is generated.
        if (existingBuildInfoRepos.isEmpty()) {
            boolean isBuildInfoRepoCreated =
                    localAndFederatedRepoChanges.stream()
                            .filter(repoConfigChange -> REPO_CREATE == repoConfigChange.getConfigAction() ||
                                    REPO_UPDATE == repoConfigChange.getConfigAction())
                            .map(RepoConfigChange::getNewRepoConfig)
                            .filter(Objects::nonNull)
                            .anyMatch(repo -> BuildInfo == repo.getPackageType());
            if (!isBuildInfoRepoCreated) {
                addDefaultBuildInfoRepo(repoConfigChanges, localAndFederatedRepoChanges);
            }
        } else {
            // Only LOCAL deletions are looked at, and each needs its old config to reveal the
            // deleted repository's type.
            List<RepoConfigChange> buildInfoDeletions = repoConfigChanges.getOrDefault(LOCAL, List.of()).stream()
                    .filter(repoConfigChange -> REPO_DELETE.equals(repoConfigChange.getConfigAction()))
                    .filter(repo -> repo.getOldRepoConfig() != null)
                    .filter(repo -> BuildInfo == repo.getOldRepoConfig().getPackageType()).toList();
            // This fires only when the deletions cover as many BuildInfo repositories as are
            // stored. With two stored and two deleted, 2 == 2 and a replacement is made. With two
            // stored and one deleted, one is left and nothing changes.
            if (!buildInfoDeletions.isEmpty() && buildInfoDeletions.size() == existingBuildInfoRepos.size()) {
                log.warn(ERR_DEL_BUILD_REPO);
                // Only a delete of the key "artifactory-build-info" is turned back into an update.
                // If no delete has that key, a default BuildInfo repository is added instead.
                Optional<RepoConfigChange> optionalRepoConfigChange = buildInfoDeletions.stream()
                        .filter(repoConfigChange -> repoConfigChange.getOldRepoConfig() != null)
                        .filter(repoConfigChange -> repoConfigChange.getOldRepoConfig().getKey().equals("artifactory-build-info"))
                        .findAny();
                // Keeping the old default key takes priority over generating a new name.
                optionalRepoConfigChange.ifPresentOrElse(
                        repoConfigChange ->
                                updateOldDefaultBuildInfoRepo(repoConfigChanges, repoConfigChange),
                        () -> addDefaultBuildInfoRepo(repoConfigChanges, localAndFederatedRepoChanges)
                );
            }
        }
    }

    private void addDefaultBuildInfoRepo(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges,
                                         List<RepoConfigChange> localAndFederatedRepoChanges) {
        String repoKey = "artifactory-build-info";
        List<RepoConfigChange> localRepoChanges = repoConfigChanges.getOrDefault(LOCAL, new ArrayList<>());
        // Try the default key first, then numbered fallbacks
        for (int i = 0; i <= 5; i++) {
            // Six candidate keys are tried: artifactory-build-info, then artifactory-build-info-1
            // up to -5. For example, if the first two are already stored, the repository is
            // created as artifactory-build-info-2.
            repoKey = i > 0 ? "artifactory-build-info-" + i : "artifactory-build-info";
            final boolean existsByRepoKey = repositoryConfigService.existsByRepoKey(repoKey);
            // A key is free only if no stored repository uses it and no pending create or update
            // in the local or federated lists claims it.
            if (!existsByRepoKey && !isRepoConfigChangesContainsRepo(localAndFederatedRepoChanges, repoKey)) {
                final LocalRepoConfig buildInfoRepo = getDefaultBuildInfoRepo(centralConfigService.getDescriptor(), repoKey);
                localRepoChanges.add(new RepoConfigChange(repoKey, REPO_CREATE, buildInfoRepo, null));
                // When the map had no LOCAL entry, getOrDefault returned a new list, and this put
                // attaches it; for an existing list it puts back the same object.
                repoConfigChanges.put(LOCAL, localRepoChanges);
                log.info("Added {} repository under {}", BuildInfo.getType(), repoKey);
                break;
            }
            log.warn("'{}' is already taken as repo name for {} repo", repoKey, BuildInfo.getType());
        }
        // After a break, repoKey holds the chosen key. If every candidate was taken, it is
        // artifactory-build-info-5 and nothing was added, so the assertion throws.
        assertBuildInfoCreated(localRepoChanges, repoKey);
    }

    @Nonnull
    private LocalRepoConfig getDefaultBuildInfoRepo(CentralConfigDescriptor descriptor, String repoKey) {
        return new BuildInfoRepo().buildRepoConfig(descriptor, repoKey);
    }

    private void updateOldDefaultBuildInfoRepo(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges,
                                               RepoConfigChange deleteOldDefaultBuildInfoRepoChange) {
        String oldBuildInfoKey = deleteOldDefaultBuildInfoRepoChange.getRepoKey();
        LocalRepoConfig defaultBuildInfoRepo = getDefaultBuildInfoRepo(centralConfigService.getDescriptor(), oldBuildInfoKey);
        List<RepoConfigChange> localRepoChanges = repoConfigChanges.getOrDefault(LOCAL, new ArrayList<>());
        // Removal depends on RepoConfigChange equality. The delete becomes an update to default
        // settings under the same key, and the old config is kept as the prior state.
        localRepoChanges.remove(deleteOldDefaultBuildInfoRepoChange);
        localRepoChanges.add(new RepoConfigChange(oldBuildInfoKey, REPO_UPDATE, defaultBuildInfoRepo,
                deleteOldDefaultBuildInfoRepoChange.getOldRepoConfig()));
        repoConfigChanges.put(LOCAL, localRepoChanges);
    }

    private boolean isRepoConfigChangesContainsRepo(List<RepoConfigChange> localRepoChanges, String repoKey) {
        // Deletions are skipped, so a key counts as claimed only by a pending create or update.
        return localRepoChanges.stream()
                .filter(c -> !Objects.equals(c.getConfigAction(), REPO_DELETE))
                .anyMatch(c -> Objects.equals(c.getRepoKey(), repoKey));
    }


    private void assertBuildInfoCreated(List<RepoConfigChange> localRepoChanges, String repoKey) {
        // This passes only if the LOCAL list holds a change for repoKey whose new config has
        // BuildInfo type, which confirms the default was really added.
        if (localRepoChanges.stream()
                .noneMatch(repoConfigChange ->
                        repoKey.equals(repoConfigChange.getRepoKey()) &&
                                repoConfigChange.getNewRepoConfig() != null &&
                                BuildInfo == repoConfigChange.getNewRepoConfig().getPackageType())
        ) {
            throw new ConfigurationException("Can't save BuildInfo repository, all fallbacks names are taken.");
        }
    }
}
