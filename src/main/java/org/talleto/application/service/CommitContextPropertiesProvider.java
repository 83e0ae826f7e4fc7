/*
 * Turns the vcsCommit object inside a JWT's ext JSON claim into a map of jf.revision, jf.vcsUrl
 * and jf.branch properties. Every failure path, including a disabled feature flag, a blank claim,
 * a missing vcsCommit or any exception while parsing, yields an empty map rather than an error.
 * Missing fields are only logged at debug level, and whatever fields are present are still mapped.
 */
package org.talleto.application.service;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.common.JsonUtils;
import org.springframework.stereotype.Component;

/**
 * Extracts commit context information included in a JWT <code>ext</code> claim for integration with AppTrust.
 */
@Component
@Slf4j
public class CommitContextPropertiesProvider {

    /**
     * Each claim field name is paired with the property key it is copied to; the jf.* keys are the
     * ones ApplicationServiceImpl reads when building its request.
     */
    private static final String REVISION = "revision";
    private static final String REVISION_PROP_KEY = "jf.revision";
    private static final String VCS_URL = "vcsUrl";
    private static final String VCS_URL_PROP_KEY = "jf.vcsUrl";
    private static final String BRANCH = "branch";
    private static final String BRANCH_PROP_KEY = "jf.branch";

    /**
     * Never returns null: empty results are immutable Map.of instances, while a successful mapping
     * returns a mutable HashMap.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public Map<String, String> retrieveCommitContextProperties(@Nonnull JwtAccessToken jwtAccessToken) {
        try {
            if (!ConstantValues.appTrustCommitContextDataEnabled.getBoolean()) {
                log.debug("AppTrust commit context feature is disabled. Returning empty map");
                return Map.of();
            }
            String extensionJson = jwtAccessToken.getExtension();
            if (StringUtils.isBlank(extensionJson)) {
                log.debug("The authentication token's 'ext' is missing. Returning empty map");
                return Map.of();
            }
            // For example, ext {"vcsCommit":{"revision":"abc","branch":"main"}} yields
            // {jf.revision=abc, jf.branch=main}, and the missing vcsUrl is only logged.
            Map<String,Object> extensions = JsonUtils.getInstance().readValue(extensionJson, Map.class);
            // If vcsCommit is not a JSON object, this cast throws ClassCastException, which the
            // catch below turns into an empty map.
            Map<String, String> vcsCommitInfo = (Map<String, String>) extensions.get("vcsCommit");
            if (vcsCommitInfo == null || vcsCommitInfo.isEmpty()) {
                log.debug("The 'vcsCommit' is empty or missing. Returning empty map");
                return Map.of();
            }
            // Validation only logs; it never rejects the data, so a partial vcsCommit still
            // produces properties.
            checkVcsCommitInfoData(vcsCommitInfo);
            return mapToArtifactoryProperties(vcsCommitInfo);
        } catch (Exception e) {
            log.warn("Failed to retrieve commit info for AppTrust integration", e);
        }
        return Map.of();
    }

    private void checkVcsCommitInfoData(Map<String, String> vcsCommitInfo) {
        checkFieldsExist(vcsCommitInfo, REVISION, VCS_URL, BRANCH);
    }

    /**
     * Checks every listed field and logs each missing one, so several can be reported for one
     * token.
     */
    private void checkFieldsExist(Map<String, String> vcsCommitInfo, String... fieldNames) {
        for (String fieldName : fieldNames) {
            if (!vcsCommitInfo.containsKey(fieldName)) {
                logMissingFieldWarning(fieldName);
            }
        }
    }

    private void logMissingFieldWarning(String fieldName) {
        log.debug("'vcsCommit' is missing '{}' field", fieldName);
    }

    /**
     * Copies only keys that exist; a key present with a null value is copied as null, since
     * HashMap accepts null values.
     */
    private Map<String, String> mapToArtifactoryProperties(Map<String, String> vcsCommitInfo) {
        Map<String, String> properties = new HashMap<>();
        if (vcsCommitInfo.containsKey(REVISION)) {
            properties.put(REVISION_PROP_KEY, vcsCommitInfo.get(REVISION));
        }
        if (vcsCommitInfo.containsKey(VCS_URL)) {
            properties.put(VCS_URL_PROP_KEY, vcsCommitInfo.get(VCS_URL));
        }
        if (vcsCommitInfo.containsKey(BRANCH)) {
            properties.put(BRANCH_PROP_KEY, vcsCommitInfo.get(BRANCH));
        }
        return properties;
    }
}
