package org.talleto.storage.db.fs.entity;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.db.fs.util.NodeUtils;

/**
 * Where a node sits, as the nodes table keeps it: the repository key, the path of its parent folder within
 * the repository ("" at the top level) and its name ("" for the repository root).
 */
public class NodePath {

    private final String repo;
    private final String path;
    private final String name;

    public NodePath(String repo, String path, String name) {
        this.repo = repo;
        this.path = path == null ? "" : path;
        this.name = name == null ? "" : name;
    }

    /**
     * The node path of the repo path.
     */
    public static NodePath fromRepoPath(RepoPath repoPath) {
        if (repoPath.isRoot()) {
            return new NodePath(repoPath.getRepoKey(), "", "");
        }
        String fullPath = trimSlashes(repoPath.getPath());
        int lastSlash = fullPath.lastIndexOf('/');
        String parent = lastSlash < 0 ? "" : fullPath.substring(0, lastSlash);
        String name = lastSlash < 0 ? fullPath : fullPath.substring(lastSlash + 1);
        return new NodePath(repoPath.getRepoKey(), parent, name);
    }

    public String getRepo() {
        return repo;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * The path of the node within its repository: parent path and name.
     */
    public String getPathName() {
        if (path.isEmpty()) {
            return name;
        }
        return name.isEmpty() ? path : path + "/" + name;
    }

    /**
     * The number of path elements below the repository root: 0 for the root, 1 for a top-level item.
     */
    public int getDepth() {
        return NodeUtils.getDepth(repo + "/" + getPathName());
    }

    public RepoPath toRepoPath() {
        return RepoPathFactory.create(repo, getPathName());
    }

    private static String trimSlashes(String value) {
        String trimmed = value == null ? "" : value;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    @Override
    public String toString() {
        return repo + ":" + getPathName();
    }
}
