/*
 * Answers federation questions for the metrics code using the repository service and central
 * config. checkFedMemberEnabled decides whether a remote member URL counts as enabled for a local
 * federated repository. countDisabledFederationMembers totals disabled members across all
 * federated repo configs. Both catch any exception and fall back to a fixed value, true and 0, so
 * metric collection keeps going.
 */
package org.talleto.metrics.framework.federation;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.repo.federated.FederatedRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.FederatedMemberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class FederationMetricsHelper {

    private final InternalRepositoryService repoService;
    private final CentralConfigService centralConfigService;

    @Autowired
    public FederationMetricsHelper(InternalRepositoryService repoService,
            CentralConfigService centralConfigService) {
        this.repoService = repoService;
        this.centralConfigService = centralConfigService;
    }

    /**
     * Returns false when the local repo is missing or some member matches; noneMatch yields true
     * for an empty member list. A member matches if it is a disabled member that is local to this
     * repo, whatever the URL. It also matches if it is disabled and its resolved URL equals the
     * resolved remoteUrl.
     */
    public boolean checkFedMemberEnabled(String localRepoKey, String remoteUrl) {
        try {
            log.trace("Checking if member at url {} is enabled..", remoteUrl);
            FederatedRepo localRepo = repoService.federatedRepositoryByKey(localRepoKey);
            return localRepo != null && localRepo.getDescriptor().getFederatedMembers().stream()
                    .noneMatch(member -> {
                        // The base URL is read again for every member, so a config change during
                        // the stream can affect later members.
                        String baseUrl = centralConfigService.getDescriptor().getFederatedRepoUrlBaseOrDefault();
                        log.trace("Base url: {} - Remote url: {}", baseUrl, remoteUrl);
                        // A disabled local member makes the whole result false for any remoteUrl,
                        // before any URL comparison happens.
                        if (!member.isEnabled() && FederatedMemberUtils.isLocal(member, localRepoKey, baseUrl)) {
                            log.info("Found disabled local member");
                            return true;
                        }
                        log.trace("Remote member url before resolve: {} - enabled: {}", member.getUrlOrTemplate(), member.isEnabled());
                        String resolvedUrl = FederatedMemberUtils.resolveUrl(member, centralConfigService);
                        // remoteUrl is resolved the same way as the member URL so both sides are
                        // compared in the same form; it is resolved again for each member.
                        String resolvedRemoteUrl = FederatedMemberUtils.resolveUrl(remoteUrl, centralConfigService);
                        log.trace("Remote member url after resolve: {}", resolvedUrl);
                        log.trace("Comparing remote url {} with member url {}", resolvedRemoteUrl, resolvedUrl);
                        // Enabled members never match, so if every member is enabled the method
                        // returns true, even when none has the given URL.
                        boolean result = !member.isEnabled() && StringUtils.equals(resolvedRemoteUrl, resolvedUrl);
                        log.trace("Comparing result: {} (found disabled remote member {})", result, resolvedRemoteUrl);
                        return result;
                    });
        } catch (Exception e) {
            log.error("Error checking if mirror is enabled: " + e.getMessage());
            // Default to enabled to avoid breaking flow
            log.debug("Exception occurred when trying to check if mirror is enabled: ", e);
            return true;
        }
    }

    public long countDisabledFederationMembers() {
        try {
            // Members are flattened across repos, so one URL that is disabled in two federated
            // repos counts twice; for example 2 repos with 1 and 3 disabled members give 4.
            return repoService.getFederatedRepoConfigs().stream()
                    .map(repoConfig -> repoConfig.getRepoTypeConfig().getFederatedMembers())
                    .flatMap(Collection::stream)
                    .filter(fedMember -> !fedMember.isEnabled()).count();
        } catch (Exception e) {
            log.error("Error when counting the number of disabled federation members: " + e.getMessage());
            log.debug("Exception occurred when trying to count the number of disabled federation members: ", e);
            // In case there was an exception, we shouldn't impact the metrics that much.
            // Defaulting this metric to 0 (count starts at 0)
            return 0;
        }
    }
}
