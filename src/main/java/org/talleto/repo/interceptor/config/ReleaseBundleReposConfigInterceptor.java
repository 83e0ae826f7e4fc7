/*
 * Guards release bundle repository changes before save. onBeforeSave first enforces the license
 * rule, which blocks creating RELEASE_BUNDLE repos without the RELEASE_BUNDLES_WRITE_MIX
 * entitlement unless the server is starting or converting. It then rejects any created repo keyed
 * "release-bundles" and only warns when an updated repo has that key. Because the license check
 * runs first, an unlicensed create fails with UnsupportedByLicenseException before the key check
 * is reached.
 */
package org.talleto.repo.interceptor.config;

import java.util.List;
import java.util.Map;

import org.talleto.addon.AddonsManager;
import org.talleto.entitlement.EntitlementType;
import org.talleto.exception.http.BadRequestException;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.util.UnsupportedByLicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseBundleReposConfigInterceptor implements RepoConfigChangeInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ReleaseBundleReposConfigInterceptor.class);
    /**
     * Filled with the reserved key, giving "release-bundles is reserved repo name."
     */
    private static final String ERR_RESERVED_REPO_NAME = "%s is reserved repo name.";

    private final AddonsManager addonsManager;
    /**
     * Set through setter injection and read only when an unlicensed RELEASE_BUNDLE create needs
     * the current server state.
     */
    private ArtifactoryServersCommonService artifactoryServers;

    @Autowired
    public ReleaseBundleReposConfigInterceptor(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        validateReleaseBundleReposOnlyOnEntPlus(mutableRepoConfigChanges);
        handleReleaseBundleRepos(mutableRepoConfigChanges);
    }

    private void handleReleaseBundleRepos(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        // Changes are picked by action alone through SupportBundleReposConfigInterceptor's helper.
        // Creates are checked before updates, so a create with the reserved key throws and the
        // update warning is never logged.
        List<RepoConfigChange> repoConfigCreateChanges = SupportBundleReposConfigInterceptor.getRepoConfigChangesByAction(repoConfigChanges, RepoConfigChange.ConfigAction.REPO_CREATE);
        List<RepoConfigChange> repoConfigUpdateChanges = SupportBundleReposConfigInterceptor.getRepoConfigChangesByAction(repoConfigChanges, RepoConfigChange.ConfigAction.REPO_UPDATE);
        if (isForbiddenReleaseBundleReposExist(repoConfigCreateChanges)) {
            throw new BadRequestException(String.format(ERR_RESERVED_REPO_NAME, "release-bundles"));
        }
        if (isForbiddenReleaseBundleReposExist(repoConfigUpdateChanges)) {
            log.warn("{} is internal repo name, please change any repo with the same key", "release-bundles");
        }
    }

    private void validateReleaseBundleReposOnlyOnEntPlus(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        // With the entitlement present nothing in this block runs, so creates and updates pass
        // without warnings.
        if (!addonsManager.isEntitled(EntitlementType.RELEASE_BUNDLES_WRITE_MIX)) {
            boolean releaseBundleRepoWasCreated = repoConfigChanges.getOrDefault(RepoDetailsType.RELEASE_BUNDLE, List.of()).stream()
                    .anyMatch(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction()));
            if (releaseBundleRepoWasCreated) {
                // On Artifactory startup we allow the update of the descriptor
                ArtifactoryServerState serverState = artifactoryServers.getCurrentMember().getServerState();
                if (serverState == ArtifactoryServerState.STARTING || serverState == ArtifactoryServerState.CONVERTING) {
                    log.debug("Allowing descriptor change of Release Bundles repositories since artifactory is starting");
                } else {
                    throw new UnsupportedByLicenseException("Release Bundles repositories are only supported with Artifactory Enterprise Plus license");
                }
            }

            // Allowing repo updates, but issuing a warning
            boolean releaseBundleRepoWasUpdated = repoConfigChanges.getOrDefault(RepoDetailsType.RELEASE_BUNDLE, List.of()).stream()
                    .anyMatch(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction()));
            if (releaseBundleRepoWasUpdated) {
                log.warn("Release Bundles repositories found, but are only supported with Artifactory Enterprise Plus license");
            }
        }
    }

    @Autowired
    public void setArtifactoryServers(ArtifactoryServersCommonService artifactoryServers) {
        this.artifactoryServers = artifactoryServers;
    }

    /**
     * Matches the exact key "release-bundles" case-sensitively, so a key such as "Release-Bundles"
     * is not caught.
     */
    private boolean isForbiddenReleaseBundleReposExist(List<RepoConfigChange> repoConfigChanges) {
        return repoConfigChanges.stream()
                .anyMatch(repoConfigChange -> "release-bundles".equals(repoConfigChange.getRepoKey()));
    }
}
