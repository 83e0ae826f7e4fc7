package org.talleto.projects;

import com.google.common.base.Strings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.util.AolUtils;
import org.talleto.util.CollectionUtils;
import org.slf4j.Logger;

@UtilityClass
public class ProjectsUtils {
    public static final String PROJ_LIMIT_MSG = "Project storage quota exceeded. If you require more storage, contact your Platform Admin.";
    public static final String PROJ_SOFT_LIMIT_MSG = "Project storage quota exceeded. To review you storage status, contact your Platform Admin.";

    /**
     * Group 1 is the run of letters and digits before the first dash. "proj1-docker-local" gives
     * "proj1", "-local" gives "", and "my_repo-x" or "abc" give no match.
     */
    private static final Pattern PROJECT_REPO_KEY_PATTERN = Pattern.compile("^([a-zA-Z0-9]*)-(.*)");

    /**
     * null, "" and "default" in any case all count as the default project. A blank string such as
     * " " does not.
     */
    public static boolean isDefaultProject(@Nullable String projectKey) {
        return StringUtils.isEmpty(projectKey) || ProjectsService.DEFAULT_PROJECT.equalsIgnoreCase(projectKey);
    }

    public static boolean isUnassignedContext(@Nullable String projectKey) {
        return StringUtils.isEmpty(projectKey) || ProjectsService.UNASSIGNED.equalsIgnoreCase(projectKey);
    }

    /**
     * A default target project or an empty virtual list skips the lookup. Virtual repos are
     * excluded from the project set, so a virtual repo nested in the list fails the check.
     */
    public static void assertVirtualRepositoriesAreInProject(@NonNull ProjectsService projectsService, @Nullable String targetProject,
            @Nullable List<String> virtualRepositories) throws IllegalArgumentException {
        if (isDefaultProject(targetProject) || CollectionUtils.isNullOrEmpty(virtualRepositories)) {
            return;
        }
        Set<String> projectRepositories = projectsService.getProjectRepositoriesKeys(targetProject, false);
        if (!projectRepositories.containsAll(virtualRepositories)) {
            throw new IllegalArgumentException("Virtual repository must include only repositories from the same project it was created with");
        }
    }

    @Nullable
    public static String getProjectKeyFromRepoKey(@NonNull String repoKey) {
        final Matcher matcher = PROJECT_REPO_KEY_PATTERN.matcher(repoKey);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * The project a build-info repository belongs to: "proj1-build-info" gives "proj1"; the default
     * "artifactory-build-info", and any key not ending with "-build-info", give "default".
     */
    @NonNull
    public static String getProjectKeyFromBuildInfoRepoKey(@Nullable String buildInfoRepoKey) {
        String suffix = "-build-info";
        if (buildInfoRepoKey == null || !buildInfoRepoKey.endsWith(suffix)
                || "artifactory-build-info".equals(buildInfoRepoKey)) {
            return ProjectsService.DEFAULT_PROJECT;
        }
        String projectKey = buildInfoRepoKey.substring(0, buildInfoRepoKey.length() - suffix.length());
        return projectKey.isEmpty() ? ProjectsService.DEFAULT_PROJECT : projectKey;
    }

    /**
     * Platform which allows soft limit behavior: either configured as soft limit or running on AOL
     */
    public static boolean isStorageQuotaSoftLimit(boolean isSoftLimitConfiguredValue) {
        // On AOL the limit is always soft, whatever the configured value.
        return isSoftLimitConfiguredValue || AolUtils.isAol();
    }

    /**
     * Handle status according to quota limit type
     *
     * @param status                 current upload status
     * @param isSoftLimitConfigValue bool value from the config
     * @param log                    next log handling
     * @return true if there is a status error to be handled
     */
    public static boolean handleStatusUpdateByQuotaLimitType(MutableStatusHolder status, boolean isSoftLimitConfigValue, Logger log) {
        // Only the hard-limit path sets an error status (413) and returns true. The soft path
        // leaves the status untouched so the upload goes on.
        if (isStorageQuotaSoftLimit(isSoftLimitConfigValue)) {
            // Soft limit: only a warning is logged, no error status is set
            log.warn(PROJ_SOFT_LIMIT_MSG);
            return false;
        } else {
            // Hard limit: 413 request too long
            status.error(PROJ_LIMIT_MSG, 413, log);
            return true;
        }
    }

    @NonNull
    public static String getNormalizedProjectKey(final @Nullable String projectKey) {
        // Only null or "" become "default"; blank or differently cased keys pass through
        // unchanged.
        return Strings.isNullOrEmpty(projectKey) ? ProjectsService.DEFAULT_PROJECT : projectKey;
    }
}
