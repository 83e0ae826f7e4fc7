// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.acl.util;

import com.jfrog.build.acl.model.BuildRepoPath;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Naming rules of build-info repositories and of the build JSON files stored in them.
 */
public final class BuildInfoUtils {
    /**
     * The build-info repository of the default project.
     */
    public static final String DEFAULT_BUILD_INFO_REPO = "artifactory-build-info";
    /**
     * A project's build-info repository is named "<project key>" followed by this suffix.
     */
    public static final String BUILD_INFO_REPO_SUFFIX = "-build-info";
    private static final String BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private BuildInfoUtils() {
    }

    /**
     * The project a build-info repository belongs to: "abc" for "abc-build-info". Null for the
     * default build-info repository and for keys without the suffix.
     */
    public static String getAssociatedProjectKey(String buildInfoRepoKey) {
        if (buildInfoRepoKey == null || DEFAULT_BUILD_INFO_REPO.equals(buildInfoRepoKey)
                || !buildInfoRepoKey.endsWith(BUILD_INFO_REPO_SUFFIX)
                || buildInfoRepoKey.length() == BUILD_INFO_REPO_SUFFIX.length()) {
            return null;
        }
        return buildInfoRepoKey.substring(0, buildInfoRepoKey.length() - BUILD_INFO_REPO_SUFFIX.length());
    }

    /**
     * Where the JSON of a build run is stored: "<name>/<number>-<started millis>.json" in the given
     * build-info repository (the default one when blank). The start time is taken as epoch millis
     * when it is a number or a build date ("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), as given otherwise; a
     * blank start time gives "<name>/<number>.json".
     */
    public static BuildRepoPath generateBuildJsonRepoPath(String buildName, String buildNumber, String buildStarted,
                                                          String buildRepo) {
        String repoKey = isBlank(buildRepo) ? DEFAULT_BUILD_INFO_REPO : buildRepo;
        StringBuilder path = new StringBuilder(buildName).append('/').append(buildNumber);
        if (!isBlank(buildStarted)) {
            path.append('-').append(startedMillis(buildStarted.trim()));
        }
        return new BuildRepoPath(repoKey, path.append(".json").toString());
    }

    private static String startedMillis(String buildStarted) {
        if (buildStarted.chars().allMatch(Character::isDigit)) {
            return buildStarted;
        }
        try {
            return Long.toString(new SimpleDateFormat(BUILD_DATE_FORMAT).parse(buildStarted).getTime());
        } catch (ParseException e) {
            return buildStarted;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
