package org.talleto.storage.db.build.dao.utils;

import org.talleto.storage.db.fs.entity.Node;

/**
 * Helpers of the builds tables.
 */
public final class BuildsDaoUtils {

    private BuildsDaoUtils() {
    }

    /**
     * The path of the node within its repository, as a build dependency records it.
     */
    public static String getBuildNodePath(Node node) {
        return node.getNodePath().getPathName();
    }
}
