/*
 * Deletes the node rows of a release bundle from bundle_files through the JDBC helper; the bundle
 * row itself is not touched here.
 */
package org.talleto.storage.db.bundle.dao;

import java.sql.SQLException;

import org.springframework.stereotype.Repository;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The release bundles tables artifact_bundles and bundle_files.
 */
@Repository
public class ArtifactBundlesDaoImpl implements ArtifactBundlesDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public ArtifactBundlesDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public int deleteBundleNodes(long bundleId) throws SQLException {
        // Returns 0 when the bundle has no node rows.
        return jdbcHelper.executeUpdate("DELETE FROM bundle_files WHERE bundle_id = ?", bundleId);
    }
}
