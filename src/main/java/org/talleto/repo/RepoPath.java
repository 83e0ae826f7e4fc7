package org.talleto.repo;

import jakarta.annotation.Nullable;

/**
 * A path inside a repository: the repository key plus a relative path ("" for the repository root).
 * A path given with a trailing '/' names a folder.
 */
public interface RepoPath {

    String getRepoKey();

    /**
     * @return the relative path inside the repository, without leading or trailing '/'; "" for the root
     */
    String getPath();

    /**
     * @return the last path element, or "" for the root
     */
    String getName();

    /**
     * @return the parent path, or null for the root
     */
    @Nullable
    RepoPath getParent();

    boolean isRoot();

    boolean isFile();

    boolean isFolder();

    /**
     * @return "repoKey/path" ("repoKey/" for the root)
     */
    String toPath();

    /**
     * @return "repoKey:path", a key that identifies the path
     */
    String getId();
}
