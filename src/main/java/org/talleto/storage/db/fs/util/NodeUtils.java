package org.talleto.storage.db.fs.util;

/**
 * Helpers for the node paths of the nodes table.
 */
public final class NodeUtils {

    private NodeUtils() {
    }

    /**
     * The depth of a path that starts with the repository key ("repo/a/b"): the number of path elements
     * after the repository key, so the repository root is 0 and an item at its top level is 1. Empty elements
     * (doubled or trailing slashes) do not count.
     */
    public static int getDepth(String repoKeyAndPath) {
        if (repoKeyAndPath == null) {
            return 0;
        }
        int elements = 0;
        for (String element : repoKeyAndPath.split("/")) {
            if (!element.isEmpty()) {
                elements++;
            }
        }
        return Math.max(0, elements - 1);
    }
}
