package org.talleto.repo.interceptor.modle;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;

/**
 * Only the raw maps are serialized. The resolved views are built on first access and cached, so
 * later changes to the raw maps are not reflected.
 */
@Data
@Slf4j
public class AllowedRemoteUrlsConfig {

    /** key=URL, value = repo types */
    private Map<String, Set<String>> globallyAllowedUrls = new HashMap<>();
    /** key=URL, value = repo types */
    private Map<String, Set<String>> explicitlyDeniedUrlRoute = new HashMap<>();
    @JsonIgnore
    private transient Map<String, Set<RepoType>> resolvedMappings;
    @JsonIgnore
    private transient Map<String, Set<RepoType>> resolvedDeniedRoutes;

    @JsonIgnore
    public Map<String, Set<RepoType>> getResolvedMappings() {
        if (resolvedMappings == null) {
            resolvedMappings = resolveTypeMap(globallyAllowedUrls);
        }
        return resolvedMappings;
    }

    @JsonIgnore
    public Map<String, Set<RepoType>> getResolvedDeniedRoutes() {
        if (resolvedDeniedRoutes == null) {
            resolvedDeniedRoutes = resolveTypeMap(explicitlyDeniedUrlRoute);
        }
        return resolvedDeniedRoutes;
    }

    private Map<String, Set<RepoType>> resolveTypeMap(Map<String, Set<String>> raw) {
        Map<String, Set<RepoType>> result = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : raw.entrySet()) {
            // Store url as lowercase, repo types as RepoType enum
            String url = entry.getKey().toLowerCase();
            Set<RepoType> types = new HashSet<>();
            for (String typeName : entry.getValue()) {
                RepoType repoType = RepoType.fromTypeWithNullable(typeName);
                // Unknown type names are dropped. A URL whose names are all unknown keeps an empty
                // set, which denies every non-generic type in step 2.
                if (repoType == null) {
                    log.warn("Unknown repository type '{}' for URL '{}'", typeName, entry.getKey());
                    continue;
                }
                types.add(repoType);
            }
            result.put(url, types);
        }
        return result;
    }

    /**
     * Check if a URL is allowed for a given package type.
     * <p>
     * Logic:
     * 1. If URL matches an explicit deny route exactly → denied for the route's repo types, allowed otherwise
     * 2. If URL starts with a globally allowed prefix → allowed only for the prefix's repo types
     * 3. Otherwise → default allow
     */
    public boolean isUrlAllowed(String url, RepoType packageType) {
        // Null arguments and Generic repositories are always allowed.
        if (url == null || packageType == null || RepoType.Generic.equals(packageType)) {
            return true;
        }

        String lowerUrl = url.toLowerCase();

        // Step 1: Check explicit deny routes
        for (Map.Entry<String, Set<RepoType>> entry : getResolvedDeniedRoutes().entrySet()) {
            // Deny routes match only the whole URL. The first match decides, even when the type is
            // absent and the result is allow.
            if (lowerUrl.equals(entry.getKey())) {
                return !entry.getValue().contains(packageType);
            }
        }

        // Step 2: Check if URL matches an allowed prefix
        Map.Entry<String, Set<RepoType>> best = null;
        for (Map.Entry<String, Set<RepoType>> entry : getResolvedMappings().entrySet()) {
            if (lowerUrl.startsWith(entry.getKey())
                    && (best == null || entry.getKey().length() > best.getKey().length())) {
                best = entry;
            }
        }
        if (best != null) {
            return best.getValue().contains(packageType);
        }

        // URL not in our deny list of prefix allowed/denied list: allow
        return true;
    }
}
