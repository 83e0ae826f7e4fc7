package org.talleto.repo;

import org.apache.commons.lang3.StringUtils;
import org.talleto.model.common.RepoPathImpl;

/**
 * Repo path creation helpers for the program's own code.
 */
public class InternalRepoPathFactory {

    private static final String CACHE_SUFFIX = "-cache";

    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path);
    }

    /**
     * @return the path of the child named {@code relPath} under {@code parent}
     */
    public static RepoPath create(RepoPath parent, String relPath) {
        String parentPath = parent.getPath();
        String childPath = StringUtils.isEmpty(parentPath) ? relPath : parentPath + "/" + StringUtils.stripStart(relPath, "/");
        return new RepoPathImpl(parent.getRepoKey(), childPath);
    }

    public static RepoPath repoRootPath(String repoKey) {
        return new RepoPathImpl(repoKey, "");
    }

    /**
     * @return the same path in the cache repository of a remote repository ("key" becomes "key-cache")
     */
    public static RepoPath cacheRepoPath(RepoPath remoteRepoPath) {
        String repoKey = remoteRepoPath.getRepoKey();
        if (!repoKey.endsWith(CACHE_SUFFIX)) {
            repoKey = repoKey + CACHE_SUFFIX;
        }
        String path = remoteRepoPath.getPath();
        if (remoteRepoPath.isFolder() && !remoteRepoPath.isRoot()) {
            path = path + "/";
        }
        return new RepoPathImpl(repoKey, path);
    }
}
