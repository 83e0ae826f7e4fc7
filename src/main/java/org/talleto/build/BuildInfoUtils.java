package org.talleto.build;

import jakarta.annotation.Nullable;

/**
 * Naming rules of build-info repositories.
 */
public final class BuildInfoUtils {
    private static final String DEFAULT_BUILD_INFO_REPO = "artifactory-build-info";
    private static final String BUILD_INFO_REPO_SUFFIX = "-build-info";

    private BuildInfoUtils() {
    }

    /**
     * The project a build-info repository belongs to: "abc" for "abc-build-info". Empty (no project)
     * for the default build-info repository "artifactory-build-info" and for keys without the suffix.
     */
    public static String getAssociatedProjectKey(@Nullable String buildInfoRepoKey) {
        if (buildInfoRepoKey == null || DEFAULT_BUILD_INFO_REPO.equals(buildInfoRepoKey)
                || !buildInfoRepoKey.endsWith(BUILD_INFO_REPO_SUFFIX)
                || buildInfoRepoKey.length() == BUILD_INFO_REPO_SUFFIX.length()) {
            return "";
        }
        return buildInfoRepoKey.substring(0, buildInfoRepoKey.length() - BUILD_INFO_REPO_SUFFIX.length());
    }
}
