/*
 * Represents a location inside a repository as a key plus a relative path that the constructor
 * normalizes once, so the accessors only slice the stored string. Both constructors end in the
 * three-argument one, and fromFullPath splits a combined string at its first '/'. Name, parent and
 * id are all derived from the normalized path. Equality and hashing use only the key and path and
 * ignore the folder flag.
 */
package org.talleto.model.common;

import java.util.Objects;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.talleto.repo.RepoPath;

/**
 * Immutable repository path. The relative path is kept without leading and trailing '/' and with
 * '\' turned into '/'; a trailing '/' in the given path (or an empty path) makes it a folder.
 */
public final class RepoPathImpl implements RepoPath {

    private final String repoKey;
    private final String path;
    private final boolean folder;

    public RepoPathImpl(String repoKey, String path) {
        // A null path counts as a folder. The check runs on the raw string, so "a/b/" is a folder
        // even though normalization drops its trailing '/'.
        this(repoKey, path, path == null || isFolderPath(path));
    }

    public RepoPathImpl(String repoKey, String path, boolean folder) {
        if (StringUtils.isBlank(repoKey)) {
            throw new IllegalArgumentException("Repository key cannot be empty (path: '" + path + "')");
        }
        this.repoKey = repoKey;
        this.path = normalize(path);
        // Normalization can empty a non-null path, for example "//", so an empty result is forced
        // to be a folder whatever the flag says.
        this.folder = folder || this.path.isEmpty();
    }

    /**
     * @param rpp "repoKey/path/in/repo"; a leading '/' is ignored, a trailing '/' marks a folder
     */
    public static RepoPathImpl fromFullPath(String rpp) {
        if (StringUtils.isBlank(rpp)) {
            throw new IllegalArgumentException("Path cannot be empty");
        }
        String full = rpp.replace('\\', '/');
        // Only leading slashes are stripped. "/libs/a/b.jar" gives key "libs" and path "a/b.jar",
        // while "libs" or "libs/" gives the root.
        full = StringUtils.stripStart(full, "/");
        int idx = full.indexOf('/');
        if (idx < 0) {
            return new RepoPathImpl(full, "");
        }
        return new RepoPathImpl(full.substring(0, idx), full.substring(idx + 1));
    }

    private static boolean isFolderPath(String path) {
        String p = path.replace('\\', '/');
        return p.isEmpty() || p.endsWith("/") || StringUtils.strip(p, "/").isEmpty();
    }

    private static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/');
        // A single replace turns "///" into "//", so the loop repeats until no doubled slash is
        // left.
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        return StringUtils.strip(p, "/");
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        int idx = path.lastIndexOf('/');
        return idx < 0 ? path : path.substring(idx + 1);
    }

    @Override
    @Nullable
    public RepoPath getParent() {
        if (isRoot()) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        // For example, "a/b/c.jar" yields parent "a/b" and "c.jar" yields the root; the parent is
        // always marked as a folder.
        String parentPath = idx < 0 ? "" : path.substring(0, idx);
        return new RepoPathImpl(repoKey, parentPath, true);
    }

    @Override
    public boolean isRoot() {
        return path.isEmpty();
    }

    @Override
    public boolean isFile() {
        return !folder;
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public String toPath() {
        // For the root this ends in '/', for example "libs/".
        return repoKey + "/" + path;
    }

    @Override
    public String getId() {
        return repoKey + ':' + path;
    }

    /**
     * Two paths are equal when repository key and relative path are equal; the folder flag is a
     * hint and takes no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RepoPath other)) {
            return false;
        }
        return repoKey.equals(other.getRepoKey()) && path.equals(other.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, path);
    }

    @Override
    public String toString() {
        return getId();
    }
}
