// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.acl.model;

import java.util.Objects;

/**
 * A path in a build-info repository: the repository key and the path inside it.
 */
public class BuildRepoPath {
    private final String repoKey;
    private final String path;

    public BuildRepoPath(String repoKey, String path) {
        this.repoKey = repoKey;
        this.path = path;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path inside the repository, the same as {@link #getPath()}.
     */
    public String getRelativePath() {
        return path;
    }

    /**
     * The last path element, e.g. "1-1700000000000.json" for "app/1-1700000000000.json".
     */
    public String getName() {
        if (path == null) {
            return null;
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BuildRepoPath that)) {
            return false;
        }
        return Objects.equals(repoKey, that.repoKey) && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, path);
    }

    @Override
    public String toString() {
        return repoKey + "/" + path;
    }
}
