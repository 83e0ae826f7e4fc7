package org.talleto.storage.db.bundle.dao;

import java.sql.SQLException;

/**
 * The release bundles tables: the bundles and the nodes they hold.
 */
public interface ArtifactBundlesDao {

    /**
     * Deletes the node rows of the bundle; returns the rows deleted.
     */
    int deleteBundleNodes(long bundleId) throws SQLException;
}
