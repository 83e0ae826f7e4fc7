/*
 * Reads and replaces the property rows of a node, and trims folder trash-time properties in the
 * trash repository. Reads keep insertion order by prop_id, and writes replace the whole set by
 * deleting and then bulk inserting. Failures in the read and replace methods are wrapped in
 * StorageException, while removeDirsTrashcanTime lets SQLException through.
 */
package org.talleto.storage.db.fs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.talleto.md.Properties;
import org.talleto.md.PropertiesInfo;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.system.SystemRepos;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The node_props table: the properties of the nodes, one row per key and value.
 */
@Repository
public class PropertiesDaoImpl implements PropertiesDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public PropertiesDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    public Properties getProperties(long nodeId) {
        Properties properties = new PropertiesImpl();
        // Ordering by prop_id returns values in the order they were inserted.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                "SELECT prop_key, prop_value FROM node_props WHERE node_id = ? ORDER BY prop_id", nodeId)) {
            while (rs.next()) {
                // A null stored value is returned as an empty string.
                properties.put(rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2));
            }
            return properties;
        } catch (SQLException e) {
            throw new StorageException("Could not read the properties of node " + nodeId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Replaces every property of the node.
     */
    public void setProperties(long nodeId, PropertiesInfo properties) {
        // Deleting first makes the call a full replace, so keys missing from the new set are
        // removed.
        update("DELETE FROM node_props WHERE node_id = ?", nodeId);
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, Collection<String>> entry : properties.asMap().entrySet()) {
            for (String value : entry.getValue()) {
                // A key with several values becomes one row per value; a key with no values gets
                // no row.
                rows.add(new Object[]{nodeId, entry.getKey(), value});
            }
        }
        try {
            jdbcHelper.executeBulkUpdate("INSERT INTO node_props (node_id, prop_key, prop_value) VALUES (?, ?, ?)", rows);
        } catch (SQLException e) {
            throw new StorageException("Could not write the properties of node " + nodeId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public int removeDirsTrashcanTime(int batchSize) throws SQLException {
        // The LIMIT sits in the subquery because it picks which prop ids go, so one call deletes
        // at most batchSize rows and returns fewer once none are left.
        return jdbcHelper.executeUpdate("DELETE FROM node_props WHERE prop_id IN (SELECT p.prop_id FROM node_props p "
                + "JOIN nodes n ON n.node_id = p.node_id WHERE n.repo = ? AND n.node_type = 0 AND p.prop_key = ? LIMIT ?)",
                SystemRepos.TRASH_REPO_KEY, "trash.time", batchSize);
    }

    private void update(String sql, Object... params) {
        try {
            jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write properties: " + e.getMessage(), e);
        }
    }
}
