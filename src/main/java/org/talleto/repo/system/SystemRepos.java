/*
 * Defines the fixed system repository keys, and uses the nested enum to attach policy flags to
 * each key: visibility, download through API, import permission and super-user-only deletion. The
 * static predicates compare a key against one or more constants. Most of them ignore case, but the
 * support-bundle and in-transit checks need an exact match. The enum builds two lookup maps once,
 * when the class loads. Its static queries either use those maps or scan every constant ignoring
 * case, so case handling depends on which method is called.
 */
package org.talleto.repo.system;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class SystemRepos {
    public static final String USAGE_REPO_KEY = "jfrog-usage-logs";
    public static final String BILLING_REPO_KEY = "jfrog-billing-logs";
    public static final String LOG_SHIPPING_REPO_KEY = "jfrog-logs";
    public static final String BUILDINFO_REPO_KEY = "artifactory-build-info";
    public static final String PIPEINFO_REPO_KEY = "artifactory-pipe-info";
    public static final String TRASH_REPO_KEY = "auto-trashcan";
    public static final String SUPPORT_BUNDLE_REPO_KEY = "jfrog-support-bundle";
    public static final String IN_TRANSIT_REPO_KEY = "_intransit";
    public static final String EDGE_UPLOADS_REPO_KEY = "artifactory-edge-uploads";
    public static final String RELEASE_BUNDLE_REPO_KEY = "release-bundles";
    public static final String FULL_SYNC_REPO_KEY = "jfrog-full-sync-info";
    public static final String GRID_INFO_REPO_KEY = "jfrog-grid-info";

    /**
     * Calling equalsIgnoreCase on the constant rather than on the argument makes a null key return
     * false instead of throwing. The same holds for every predicate in this class.
     */
    public static boolean isObservabilityRepo(String repoKey) {
        return LOG_SHIPPING_REPO_KEY.equalsIgnoreCase(repoKey) || USAGE_REPO_KEY.equalsIgnoreCase(repoKey) ||
                BILLING_REPO_KEY.equalsIgnoreCase(repoKey);
    }

    public static boolean isFullSyncRepo(String repoKey) {
        return FULL_SYNC_REPO_KEY.equalsIgnoreCase(repoKey);
    }

    public static boolean isGridInfoRepo(String repoKey) {
        return GRID_INFO_REPO_KEY.equalsIgnoreCase(repoKey);
    }

    public static boolean isShippingOrBillingLogsRepo(String repoKey) {
        return LOG_SHIPPING_REPO_KEY.equalsIgnoreCase(repoKey) || BILLING_REPO_KEY.equalsIgnoreCase(repoKey);
    }

    /**
     * Unlike the checks above, this one is case-sensitive, so "JFROG-SUPPORT-BUNDLE" returns
     * false.
     */
    public static boolean isSupportBundle(String repoKey) {
        return SUPPORT_BUNDLE_REPO_KEY.equals(repoKey);
    }

    public static boolean isInTransitRepo(@Nullable String repoKey) {
        return IN_TRANSIT_REPO_KEY.equals(repoKey);
    }

    /**
     * Lombok generates the five-argument constructor in field order: key, visible,
     * downloadThroughAPI, importAllowed, deleteOnlyBySuperUser. So USAGE is hidden, downloadable
     * through the API, not importable and deletable only by a super user. Constants given only a
     * key take the defaults of the one-argument constructor.
     */
    @AllArgsConstructor
    public enum SystemRepoConfig {
        BUILDINFO(BUILDINFO_REPO_KEY),
        EDGE_UPLOADS(EDGE_UPLOADS_REPO_KEY),
        IN_TRANSIT(IN_TRANSIT_REPO_KEY, false, false, false, true),
        PIPEINFO(PIPEINFO_REPO_KEY),
        RELEASE_BUNDLE(RELEASE_BUNDLE_REPO_KEY),
        SUPPORT_BUNDLE(SUPPORT_BUNDLE_REPO_KEY),
        LOG_SHIPPING(LOG_SHIPPING_REPO_KEY, true, false, false, false),
        USAGE(USAGE_REPO_KEY, false, true, false, true),
        BILLING(BILLING_REPO_KEY, true, false, false, false),
        TRASHCAN(TRASH_REPO_KEY),
        FULL_SYNC(FULL_SYNC_REPO_KEY, false, false, false, true),
        GRID_INFO(GRID_INFO_REPO_KEY, false, false, false, true);

        private static final Map<String, SystemRepoConfig> BY_REPO_KEY;
        private static final Map<String, SystemRepoConfig> INVISIBLE_REPO_KEYS;

        static {
            // The maps are filled here and not in the constructor because enum constants are built
            // before the other static fields are initialised. Keys are stored exactly as declared.
            // INVISIBLE_REPO_KEYS gets only the constants with visible false: IN_TRANSIT, USAGE,
            // FULL_SYNC and GRID_INFO.
            BY_REPO_KEY = new HashMap<>();
            INVISIBLE_REPO_KEYS = new HashMap<>();
            for (SystemRepoConfig systemRepoConfig : SystemRepoConfig.values()) {
                BY_REPO_KEY.put(systemRepoConfig.repoKey, systemRepoConfig);
                if (!systemRepoConfig.visible) {
                    INVISIBLE_REPO_KEYS.put(systemRepoConfig.repoKey, systemRepoConfig);
                }
            }
        }

        @Getter
        private final String repoKey;
        @Getter
        private final boolean visible;
        @Getter
        private final boolean downloadThroughAPI;
        @Getter
        private final boolean importAllowed;
        @Getter
        private final boolean deleteOnlyBySuperUser;

        /**
         * Used by constants declared with only a key: visible, importable, not downloadable
         * through the API and not restricted to super-user deletion.
         */
        SystemRepoConfig(String repoKey) {
            this.repoKey = repoKey;
            // defaults
            this.visible = true;
            this.downloadThroughAPI = false;
            this.importAllowed = true;
            this.deleteOnlyBySuperUser = false;
        }

        /**
         * Unknown or null keys fall back to true. So only the six constants with importAllowed
         * false block import: IN_TRANSIT, LOG_SHIPPING, USAGE, BILLING, FULL_SYNC and GRID_INFO.
         */
        public static boolean isImportAllowed(String repoKey) {
            return findFirst(repoKey).map(c -> c.importAllowed).orElse(true);
        }

        public static boolean isDeleteOnlyBySuperUser(String repoKey) {
            return findFirst(repoKey).map(c -> c.deleteOnlyBySuperUser).orElse(false);
        }

        /**
         * Exact, case-sensitive map lookup that returns null for an unknown key. By contrast,
         * getSystemRepo matches ignoring case and throws when nothing matches.
         */
        public static SystemRepoConfig valueOfRepoKey(String repoKey) {
            return BY_REPO_KEY.get(repoKey);
        }

        public static SystemRepoConfig getSystemRepo(String repoKey) {
            return findFirst(repoKey).orElseThrow(() ->
                    new IllegalArgumentException("Could not find the requested system repo key " + repoKey));
        }

        public static boolean isSystemRepo(String repoKey) {
            // Lowercasing the input works because every declared key is lowercase, so
            // "Auto-Trashcan" is found as "auto-trashcan".
            return repoKey != null && BY_REPO_KEY.containsKey(repoKey.toLowerCase());
        }

        public static boolean isInvisibleSystemRepo(String repoKey) {
            return repoKey != null && INVISIBLE_REPO_KEYS.containsKey(repoKey.toLowerCase());
        }

        private static Optional<SystemRepoConfig> findFirst(String repoKey) {
            return Arrays.stream(SystemRepoConfig.values())
                    .filter(curr -> curr.getRepoKey().equalsIgnoreCase(repoKey))
                    .findFirst();
        }
    }
}
