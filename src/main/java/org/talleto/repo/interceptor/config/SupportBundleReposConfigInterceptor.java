/*
 * Rejects creating a repository keyed "jfrog-support-bundle" unless its package type is Support,
 * and only logs a warning when an update carries such a config. onBeforeSave collects the create
 * and update changes from the local, federated, remote and virtual entries of the change map, then
 * checks each group with isForbiddenSupportBundleReposExist.
 */
package org.talleto.repo.interceptor.config;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.http.BadRequestException;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SupportBundleReposConfigInterceptor implements RepoConfigChangeInterceptor {

    private static final Logger log = LoggerFactory.getLogger(SupportBundleReposConfigInterceptor.class);

    private static final String ERR_RESERVED_REPO_NAME = "%s is reserved repo name.";

    /**
     * The create check runs first, so a bad create throws before any warning about updates is
     * logged.
     */
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        var repoConfigCreateChanges = getRepoConfigChangesByAction(mutableRepoConfigChanges, RepoConfigChange.ConfigAction.REPO_CREATE);
        var repoConfigUpdateChanges = getRepoConfigChangesByAction(mutableRepoConfigChanges, RepoConfigChange.ConfigAction.REPO_UPDATE);

        // deny support bundle repositories of wrong package type
        // since jfrog-support-bundle is a package type specific repo
        if (isForbiddenSupportBundleReposExist(repoConfigCreateChanges)) {
            throw new BadRequestException(String.format(ERR_RESERVED_REPO_NAME, "jfrog-support-bundle"));
        }

        // do not deny repositories with same repo keys on update, only log a warning
        if (isForbiddenSupportBundleReposExist(repoConfigUpdateChanges)) {
            log.warn("{} is internal repo name, please change any repo with the same key", "jfrog-support-bundle");
        }
    }

    @Nonnull
    static List<RepoConfigChange> getRepoConfigChangesByAction(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges,
            RepoConfigChange.ConfigAction configAction) {
        // A detail type missing from the map contributes an empty list, so absent keys add
        // nothing; detail types other than these four are ignored.
        var localRepoChanges = repoConfigChanges.getOrDefault(RepoDetailsType.LOCAL, List.of());
        var federatedRepoChanges = repoConfigChanges.getOrDefault(RepoDetailsType.FEDERATED, List.of());
        var remoteRepoChanges = repoConfigChanges.getOrDefault(RepoDetailsType.REMOTE, List.of());
        var virtualRepoChanges = repoConfigChanges.getOrDefault(RepoDetailsType.VIRTUAL, List.of());
        // The result keeps local, federated, remote and virtual order, each in its list order, and
        // is empty when no change has the given action.
        return Stream.of(localRepoChanges, federatedRepoChanges, remoteRepoChanges, virtualRepoChanges)
                .flatMap(Collection::stream)
                .filter(repoConfigChange -> configAction.equals(repoConfigChange.getConfigAction()))
                .collect(Collectors.toList());
    }

    /**
     * True when any new config has the reserved key with a package type other than Support; for
     * example, a Generic repo with that key gives true, while a Support repo with that key gives
     * false.
     */
    private boolean isForbiddenSupportBundleReposExist(List<RepoConfigChange> repoConfigChanges) {
        return repoConfigChanges.stream().map(RepoConfigChange::getNewRepoConfig)
                .filter(repo -> "jfrog-support-bundle".equals(repo.getKey()))
                .anyMatch(repo -> !RepoType.Support.equals(repo.getPackageType()));
    }

}
