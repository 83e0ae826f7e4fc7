package org.talleto.util;

import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;

/**
 * Validates that the remote repository metadata cache period meets minimum requirements.
 * <p>
 * Minimum cache period can be configured per URL and package type using custom rules.
 */
@UtilityClass
@Slf4j
public final class RemoteRepoCachePeriodValidator {

    private static final long DEFAULT_MIN_CACHE_PERIOD_SECONDS = 30;


    /**
     * Validates that the given cache period meets the minimum requirement.
     * The minimum requirement can be specified separately per URL and package type.
     * 
     * @param repoUrl       the upstream registry URL that we are talking to
     * @param retrievalCachePeriodSecs the configured cache period in seconds
     * @param smartRepository is it a smart-remote or normal remote repository
     * @param repoType        the type of the repository (e.g., maven, npm, pypi)
     * @throws IllegalArgumentException if the cache period is below the required minimum
     */
    public static void assertValidValue(String repoUrl, long retrievalCachePeriodSecs, boolean smartRepository,
                                        RepoType repoType) throws IllegalArgumentException {
        // Generic repos skip both the custom rules and the default minimum.
        if (repoType == RepoType.Generic) {
            log.debug("Skipping minimum cache period validation for Generic package type; URL: {}", repoUrl);
            return;
        }
        // A matching custom rule decides alone. It applies even when the flag is off or the repo
        // is smart or whitelisted. A value that passes returns without the 30-second default
        // check.
        OptionalLong customMinPeriod = findCustomUpstreamMinPeriod(repoUrl, repoType);
        if (customMinPeriod.isPresent()) {
            long minPeriod = customMinPeriod.getAsLong();
            if (retrievalCachePeriodSecs < minPeriod) {
                String errorMessage = String.format(
                        "%s registry requires a metadata cache retrieval period of at least %d, current value : %d seconds",
                        repoUrl, minPeriod, retrievalCachePeriodSecs);
                throwValidationError(errorMessage);
            }
            return;
        }
        // Without a matching custom rule, this flag gates every remaining check.
        if (!ConstantValues.remoteRepoEnforceMinimumMetadataCachePeriod.getBoolean()) {
            log.debug("Minimum metadata cache period validation is disabled by feature flag");
            return;
        }
        // 30 passes. 29, or any negative value, goes on to the smart and whitelist exemptions and
        // fails if neither applies.
        if (retrievalCachePeriodSecs >= DEFAULT_MIN_CACHE_PERIOD_SECONDS) {
            return;
        }
        if (smartRepository) {
            log.debug("Skipping minimum cache period validation for smart repository; URL: {}", repoUrl);
            return;
        }
        if (isWhitelistedUrl(repoUrl)) {
            log.debug("Skipping minimum cache period validation for whitelisted URL: {}", repoUrl);
            return;
        }
        throwValidationError(DEFAULT_MIN_CACHE_PERIOD_SECONDS, retrievalCachePeriodSecs);
    }

    /**
     * Finds the minimum cache period required for a given URL and package type from custom rules.
     * <p>
     * The configured rules should be strings in the format:
     * <pre>
     *   "&lt;urlPattern&gt;|&lt;packageType&gt;|&lt;minSeconds&gt;"
     * </pre>
     * Where:
     * <ul>
     *   <li>{@code urlPattern} — a substring to match against the repo URL</li>
     *   <li>{@code packageType} — the package type name (case-insensitive)</li>
     *   <li>{@code minSeconds} — the minimum cache period in seconds</li>
     * </ul>
     *
     * </p>
     *
     * @param repoUrl the URL of the repository
     * @param repoType the type of the package (e.g., npm, pypi, etc.)
     * @return an {@link OptionalLong} containing the matched minimum cache period (if found)
     */
    private static OptionalLong findCustomUpstreamMinPeriod(String repoUrl, RepoType repoType) {
        // Rules are tried in configured order and the first match wins, so an earlier broad
        // pattern shadows later ones. A null URL or type disables custom rules.
        List<String> rules = ConstantValues.remoteRepoCustomUpstreamMinCachePeriodRules.getList();
        if (rules.isEmpty() || repoUrl == null || repoType == null) {
            return OptionalLong.empty();
        }
        return rules.stream()
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .map(rule -> parseCustomUpstreamRule(rule, repoUrl, repoType))
                .filter(OptionalLong::isPresent)
                .mapToLong(OptionalLong::getAsLong)
                .findFirst();
    }

    /**
     * Parses a single custom rule string in the format "urlPattern|packageType|minSeconds"
     * and returns the minimum cache period if this rule matches the given repoUrl and repoType.
     *
     * @param rule the rule string to parse
     * @param repoUrl the repository URL to match
     * @param repoType the repository type to match (case-insensitive)
     * @return an {@link OptionalLong} containing the min seconds if rule matches, otherwise empty
     */
    private static OptionalLong parseCustomUpstreamRule(String rule, String repoUrl, RepoType repoType) {
        // StringUtils.split drops empty tokens, so "a||5" yields two parts and is rejected. A pipe
        // inside a URL pattern cannot be expressed.
        String[] parts = StringUtils.split(rule, "|");
        if (parts.length != 3) {
            log.warn("Invalid custom upstream cache period rule " +
                    "(expected 'urlPattern|packageType|minSeconds'): {}", rule);
            return OptionalLong.empty();
        }
        String urlPattern = parts[0].trim();
        String packageType = parts[1].trim();
        String minSecondsStr = parts[2].trim();
        // The URL match is a plain substring check. The type is compared case-insensitively to the
        // enum constant name, not to getType. A bad minSeconds is only reported when the rule
        // otherwise matches.
        if (!repoUrl.contains(urlPattern) || !repoType.name().equalsIgnoreCase(packageType)) {
            return OptionalLong.empty();
        }
        long minSeconds;
        try {
            minSeconds = Long.parseLong(minSecondsStr);
        } catch (NumberFormatException e) {
            log.warn("Invalid minSeconds in custom upstream cache period rule '{}': {}", rule, minSecondsStr);
            return OptionalLong.empty();
        }
        // A zero or negative minimum is ignored with a warning, and the search moves on to the
        // next rule.
        if (minSeconds <= 0) {
            log.warn("Non-positive minSeconds in custom upstream cache period rule '{}': {}", rule, minSeconds);
            return OptionalLong.empty();
        }
        log.debug("Custom upstream cache period rule matched: URL={}, packageType={}, minSeconds={}", repoUrl,
                repoType, minSeconds);
        return OptionalLong.of(minSeconds);
    }

    /**
     * Checks if the URL is in the whitelist of URLs that should skip cache period validation.
     *
     * @param url the repository URL to check
     * @return true if the URL is whitelisted, false otherwise
     */
    private static boolean isWhitelistedUrl(String url) {
        // The setting is comma-separated prefixes. A URL passes if it starts with any trimmed
        // entry, and matching is case-sensitive.
        String whitelistedPrefixes = ConstantValues.remoteRepoMinMetadataCachePeriodWhitelistUrls.getString();
        if (StringUtils.isBlank(whitelistedPrefixes) || url == null) {
            return false;
        }

        return Arrays.stream(StringUtils.split(whitelistedPrefixes, ","))
                .map(String::trim)
                .anyMatch(url::startsWith);
    }

    private static void throwValidationError(long minPeriod, long actualPeriod) {
        String errorMessage = String.format(
                "Remote repository metadata retrieval cache period must be at least %d seconds. " +
                "Current value: %d seconds.", minPeriod, actualPeriod);
        throwValidationError(errorMessage);
    }

    /**
     * Logs at WARN before throwing, so every rejection is recorded even if the caller swallows the
     * exception.
     */
    private static void throwValidationError(String errorMessage) {
        log.warn(errorMessage);
        throw new IllegalArgumentException(errorMessage);
    }
}
