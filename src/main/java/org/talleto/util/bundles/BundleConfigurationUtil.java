package org.talleto.util.bundles;

import org.apache.commons.lang3.StringUtils;

/**
 * The keys of the release bundle (v2) repositories: the default one
 * ({@value #DEFAULT_REPO_KEY}), one per project ("{projectKey}-{@value #DEFAULT_REPO_KEY}") and the
 * one that receives distributed bundles ({@value #DISTRIBUTION_REPO_KEY}).
 */
public final class BundleConfigurationUtil {

    public static final String DEFAULT_REPO_KEY = "release-bundles-v2";
    public static final String DISTRIBUTION_REPO_KEY = "release-bundles-v2-distribution";
    public static final String DEFAULT_PROJECT_KEY = "default";
    private static final String PROJECT_REPO_KEY_SUFFIX = "-" + DEFAULT_REPO_KEY;

    private BundleConfigurationUtil() {
    }

    public static boolean isReleaseBundlesV2DefaultRepoKey(String repoKey) {
        return DEFAULT_REPO_KEY.equals(repoKey);
    }

    public static boolean isReleaseBundlesV2DistributionRepoKey(String repoKey) {
        return DISTRIBUTION_REPO_KEY.equals(repoKey);
    }

    /**
     * True for a repository that stores bundles created here: the default or a project's one.
     */
    public static boolean isReleaseBundlesV2BaseRepoKey(String repoKey) {
        return isReleaseBundlesV2DefaultRepoKey(repoKey) || isProjectRepoKey(repoKey);
    }

    public static boolean isReleaseBundlesV2RepoKey(String repoKey) {
        return isReleaseBundlesV2BaseRepoKey(repoKey) || isReleaseBundlesV2DistributionRepoKey(repoKey);
    }

    /**
     * The project a release bundle repository belongs to: the prefix of a project's key, else
     * {@value #DEFAULT_PROJECT_KEY}.
     */
    public static String extractProjectKey(String repoKey) {
        return isProjectRepoKey(repoKey) ? StringUtils.removeEnd(repoKey, PROJECT_REPO_KEY_SUFFIX) : DEFAULT_PROJECT_KEY;
    }

    private static boolean isProjectRepoKey(String repoKey) {
        return repoKey != null && repoKey.endsWith(PROJECT_REPO_KEY_SUFFIX) && repoKey.length() > PROJECT_REPO_KEY_SUFFIX.length()
                && !isReleaseBundlesV2DistributionRepoKey(repoKey);
    }
}
