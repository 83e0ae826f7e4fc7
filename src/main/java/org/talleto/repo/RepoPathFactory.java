package org.talleto.repo;

import com.jfrog.build.acl.model.BuildRepoPath;

import org.talleto.model.common.RepoPathImpl;

/**
 * Creates {@link RepoPath} instances.
 */
public class RepoPathFactory {

    /**
     * @param repoKey the repository key
     * @param path    the path inside the repository; a trailing '/' marks a folder
     */
    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path);
    }

    /**
     * @param rpp a full path "repoKey/path/in/repo" (a leading '/' is ignored)
     */
    public static RepoPath create(String rpp) {
        return RepoPathImpl.fromFullPath(rpp);
    }

    /**
     * @return the repo path of a build-info path
     */
    public static RepoPath create(BuildRepoPath buildRepoPath) {
        return new RepoPathImpl(buildRepoPath.getRepoKey(), buildRepoPath.getPath());
    }
}
