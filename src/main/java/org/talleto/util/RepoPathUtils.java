package org.talleto.util;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.system.SystemRepos;

/**
 * Helpers on repository keys and paths. A remote repository stores what it fetched in its cache
 * repository, whose key is the remote key plus "-cache".
 */
public final class RepoPathUtils {

    public static final String DASH_CACHE = "-cache";

    private RepoPathUtils() {
    }

    /**
     * The key without a trailing "-cache" ("libs-cache" gives "libs"; "libs" stays).
     */
    public static String removeDashCache(String repoKey) {
        return StringUtils.removeEnd(repoKey, DASH_CACHE);
    }

    /**
     * The cache repository key of a remote repository key ("libs" gives "libs-cache").
     */
    public static String addDashCache(String repoKey) {
        return repoKey.endsWith(DASH_CACHE) ? repoKey : repoKey + DASH_CACHE;
    }

    /**
     * "repoKey/path" with the key's "-cache" removed, e.g. "libs-cache/a/b.jar" gives "libs/a/b.jar".
     */
    public static String removeDashCacheFromPath(RepoPath repoPath) {
        String repoKey = removeDashCache(repoPath.getRepoKey());
        return StringUtils.isEmpty(repoPath.getPath()) ? repoKey : repoKey + "/" + repoPath.getPath();
    }

    /**
     * The number of path elements below the repository, e.g. 4 for "a/b/c/d.json"; 0 for the root.
     */
    public static int getPathDepth(RepoPath repoPath) {
        String path = StringUtils.strip(repoPath.getPath(), "/");
        return StringUtils.isEmpty(path) ? 0 : path.split("/").length;
    }

    /**
     * The ancestor the given number of levels up (1 is the parent), or null above the root.
     */
    @Nullable
    public static RepoPath getAncestor(RepoPath repoPath, int levelsUp) {
        RepoPath ancestor = repoPath;
        for (int i = 0; i < levelsUp && ancestor != null; i++) {
            ancestor = ancestor.getParent();
        }
        return ancestor;
    }

    /**
     * True for a path inside the trash can repository.
     */
    public static boolean isTrash(RepoPath repoPath) {
        return repoPath != null && SystemRepos.TRASH_REPO_KEY.equals(repoPath.getRepoKey());
    }

    /**
     * The root of the repository an item in the trash can came from: the trash keeps items under
     * "{originRepoKey}/{path}". Null for the trash can's own root.
     */
    @Nullable
    public static RepoPath getOriginRepoPathForTrash(RepoPath trashRepoPath) {
        String path = StringUtils.strip(trashRepoPath.getPath(), "/");
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        return InternalRepoPathFactory.repoRootPath(StringUtils.substringBefore(path, "/"));
    }
}
