/*
 * Computes length limits for repository keys and the set of forbidden key characters. hardLimit
 * returns a fixed cap chosen by repository kind. The soft limit applies only to Docker group
 * repositories on cloud deployments, with the feature flag on and DNS records being created. It is
 * derived from the server name in the current request URL, so that the server name, a hyphen and
 * the key together fit in 63 characters. The soft check returns a result record rather than
 * throwing.
 */
package org.talleto.repo.service.validation;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.util.AolUtils;
import org.talleto.util.HttpUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RepoKeyLengthLimitsHelper {
    private static final int DEFAULT_REPO_KEY_LENGTH_LIMIT = 64;
    private static final int DOCKER_GROUP_SAAS_REPO_KEY_LENGTH_LIMIT = 63;
    /**
     * Remote keys get 64 − 6 = 58 characters.
     */
    private static final int REMOTE_REPO_KEY_LENGTH_LIMIT = DEFAULT_REPO_KEY_LENGTH_LIMIT - 6;
    private static final String SCHEME_DELIMITER = "://";

    public int hardLimit(@NonNull RepoDetailsType repoType, @NonNull RepoType repoPackageType) {
        // Remote is checked first, so a remote Docker group on cloud still gets 58, not 63.
        if (RepoDetailsType.REMOTE == repoType) {
            return REMOTE_REPO_KEY_LENGTH_LIMIT;
        }
        if (AolUtils.isAol() && repoPackageType.isDockerGroup()) {
            return DOCKER_GROUP_SAAS_REPO_KEY_LENGTH_LIMIT;
        }
        return DEFAULT_REPO_KEY_LENGTH_LIMIT;
    }

    @Nullable
    public Integer softLimit(@NonNull RepoType repoPackageType) {
        if (shouldUseSoftLimit(repoPackageType)) {
            String serverName = getServerNameForDnsRecord();
            // Null means no soft limit applies: either the conditions fail or no server name was
            // found.
            return calculateSoftLimit(serverName);
        }
        return null;
    }

    private Integer calculateSoftLimit(String serverName) {
        if (StringUtils.isNotBlank(serverName)) {
            // For example, the server name "myserver" (8 chars) gives 63 − 8 − 1 = 54, and
            // "myserver-" plus a 54-character key is 63. A name of 62 or more characters yields 0
            // or less, which any non-empty key exceeds.
            return DOCKER_GROUP_SAAS_REPO_KEY_LENGTH_LIMIT - serverName.length() - 1; // "1" here is for the hyphen between dns record and repo key
        }
        return null;
    }


    @Nonnull
    public SoftLimitCheckResult repoKeyExceedsSoftLimit(@NonNull String repoKey, @NonNull RepoType repoPackageType) {
        if (shouldUseSoftLimit(repoPackageType)) {
            String serverName = getServerNameForDnsRecord();
            Integer softLimit = calculateSoftLimit(serverName);
            // A null limit, from a blank server name, counts as not exceeded, so a failed name
            // lookup lets any key pass the soft check.
            if (softLimit != null && repoKey.length() > softLimit) {
                // The message shows the combined DNS label, such as "myserver-mykey".
                String dockerDnsRecordDomain = serverName + "-" + repoKey;
                String reason = "Total length of server name and repository key '%s' exceeds the maximum of %s characters".formatted(dockerDnsRecordDomain, DOCKER_GROUP_SAAS_REPO_KEY_LENGTH_LIMIT);
                return new SoftLimitCheckResult(true, reason);
            }
            return new SoftLimitCheckResult(false, "Soft limit not exceeded");
        }
        return new SoftLimitCheckResult(false, "No soft limit applied");
    }

    @Nonnull
    @VisibleForTesting
    String getServerNameForDnsRecord() {
        // Outside cloud the method returns an empty name, which calculateSoftLimit turns into
        // null.
        if (!AolUtils.isAol()) {
            log.warn("Unexpected call to 'getServerNameForDnsRecord'. This code is supposed to be called only on cloud envs. Skipping.");
            return "";
        }

        try {
            String artifactoryUrl = HttpUtils.getArtifactoryUrlFromRequestIfPresent();
            log.trace("Artifactory URL: '{}'", artifactoryUrl);
            String serverName = StringUtils.substringBetween(artifactoryUrl, SCHEME_DELIMITER, ConstantValues.aolServerUrlTopLevelDomains.getString());

            if (StringUtils.isNotBlank(serverName)) {
                log.trace("DNS record server name was successfully retrieved: '{}'", serverName);
                return serverName;
            }
        } catch (Exception e) {
            log.error("An error occurred when trying to obtain Artifactory server URL from http request", e);
        }

        log.warn("Failed to load server name for DNS record. Repo key length soft limit will not be calculated correctly.");
        return "";
    }

    private boolean shouldUseSoftLimit(RepoType repoPackageType) {
        // All four conditions must hold for any soft limit to be computed or checked.
        return ConstantValues.enableMaxRepoKeyLengthSoftLimit.getBoolean() &&
                AolUtils.isAol() &&
                repoPackageType.isDockerGroup() &&
                dockerSubdomainMethodEnabledOnSaas();
    }

    private boolean dockerSubdomainMethodEnabledOnSaas() {
        // The DNS-based Docker subdomain scheme counts as on unless the skip-DNS-record flag is
        // set.
        return !ConstantValues.aolDockerSkipCreatingDnsRecord.getBoolean();
    }

    /**
     * softLimitExceeded is true only when a limit was computed and the key is longer than it.
     * details holds the explanatory text.
     */
    public record SoftLimitCheckResult (
        boolean softLimitExceeded,
        String details
    ){}



    /**
     * Each character of the configured string becomes one set entry, and repeated characters
     * collapse into one.
     */
    public Set<Character> getForbiddenChars() {
        return ConstantValues.aolForbiddenRepoKeyChars.getString().chars()
            .mapToObj(c -> (char) c)
            .collect(Collectors.toSet());
    }

}
