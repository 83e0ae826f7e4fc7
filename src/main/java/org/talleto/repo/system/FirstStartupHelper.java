package org.talleto.repo.system;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FirstStartupHelper {

    private static final short NUM_OF_DEFAULT_REPOS = 1;
    private static final int LOCAL_REPOS_TEST_THRESHOLD = 15;

    /**
     * Returns TRUE only when the following holds:
     * 1) There are no remote, federated or virtual repositories, and no local repositories other than the
     *    pipelines / system / external system repositories and the default repository
     * 2) The default repository (example-repo-local), if it exists, is empty
     *
     * @return TRUE if only the default repositories exists in the instance
     */
    public static boolean onlyDefaultReposExist() {
        RepositoryConfigService repositoryConfigService = ContextHelper.get().beanForType(RepositoryConfigService.class);
        Set<String> allLocalRepoKeys = repositoryConfigService.getRepoConfigsByType(RepoDetailsType.LOCAL).stream()
                .map(RepoConfig::getKey)
                .collect(Collectors.toSet());

        // Shortcut taken before filtering or any repository lookups. Fifteen or more local keys,
        // including system ones, already rule out a fresh instance.
        if (allLocalRepoKeys.size() >= LOCAL_REPOS_TEST_THRESHOLD) {
            return false;
        }

        // Drops the pipelines, system and external system keys, so only user-visible local keys
        // remain.
        allLocalRepoKeys = allLocalRepoKeys.stream()
                .filter(repoKey -> !repoKey.equals(ConstantValues.defaultPipelinesRepoKey.getString()))
                .filter(repoKey -> !SystemRepos.SystemRepoConfig.isSystemRepo(repoKey))
                .filter(repoKey -> !repoService().isExternalSystemRepo(repoKey))
                .collect(Collectors.toSet());

        final RepoPath exampleRepoRoot = RepoPathFactory.create("example-repo-local", "");

        // Example: local keys {pipelines key, example-repo-local}, no remote, federated or virtual
        // repos, and an empty example repo give true. An empty key set also passes the size and
        // name checks.
        return Stream.of(RepoDetailsType.REMOTE, RepoDetailsType.FEDERATED, RepoDetailsType.VIRTUAL)
                .allMatch(repoType -> repositoryConfigService.getRepoConfigsByType(repoType).isEmpty()) &&
                allLocalRepoKeys.size() <= NUM_OF_DEFAULT_REPOS &&
                allLocalRepoKeys.stream().allMatch("example-repo-local"::equals) &&
                !(repoService().isRepoContainsFiles(exampleRepoRoot.getRepoKey()));
    }

    private static RepositoryService repoService() {
        return ContextHelper.get().getRepositoryService();
    }
}
