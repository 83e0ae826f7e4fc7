package org.talleto.aql.util;

import org.talleto.aql.result.rows.AqlItem;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

/**
 * Helpers for query rows.
 */
public final class AqlUtils {

    private AqlUtils() {
    }

    /**
     * @return the repository path of an item row; a path of "." stands for the repository root
     */
    public static RepoPath fromAql(AqlItem row) {
        String path = row.getPath();
        String name = row.getName();
        String parent = path == null || ".".equals(path) ? "" : path;
        String relPath;
        if (name == null || name.isEmpty() || ".".equals(name)) {
            relPath = parent;
        } else {
            relPath = parent.isEmpty() ? name : parent + "/" + name;
        }
        return RepoPathFactory.create(row.getRepo(), relPath);
    }
}
