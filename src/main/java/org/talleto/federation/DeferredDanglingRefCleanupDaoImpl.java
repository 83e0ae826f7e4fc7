/*
 * Stores (virtual repository, child repository) pairs in one table through the JDBC helper. Each
 * statement uses positional parameters, always the virtual key first and then the child key.
 */
package org.talleto.federation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * The deferred_dangling_ref_cleanups table over JDBC.
 */
@Repository
@RequiredArgsConstructor
public class DeferredDanglingRefCleanupDaoImpl implements DeferredDanglingRefCleanupDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public List<DeferredDanglingRefEntry> findAll() throws SQLException {
        List<DeferredDanglingRefEntry> entries = new ArrayList<>();
        // The whole table is read in one select for small results, so few rows are expected.
        // Try-with-resources closes the result set even when reading a row throws.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                "SELECT virtual_repo_key, child_repo_key FROM deferred_dangling_ref_cleanups")) {
            while (rs.next()) {
                // Column 1 is the virtual key and column 2 the child key, as in the select list.
                entries.add(new DeferredDanglingRefEntry(rs.getString(1), rs.getString(2)));
            }
        }
        return entries;
    }

    @Override
    public void upsert(String virtualRepoKey, String childRepoKey) throws SQLException {
        // ON CONFLICT DO NOTHING (PostgreSQL syntax) makes an insert that hits a unique constraint
        // a no-op. Storing the same pair twice therefore raises no error.
        jdbcHelper.executeUpdate("INSERT INTO deferred_dangling_ref_cleanups (virtual_repo_key, child_repo_key)"
                + " VALUES (?, ?) ON CONFLICT DO NOTHING", virtualRepoKey, childRepoKey);
    }

    @Override
    public void delete(String virtualRepoKey, String childRepoKey) throws SQLException {
        // Both keys must match, so only that one pair is removed; deleting no row is not an error.
        jdbcHelper.executeUpdate("DELETE FROM deferred_dangling_ref_cleanups WHERE virtual_repo_key = ?"
                + " AND child_repo_key = ?", virtualRepoKey, childRepoKey);
    }
}
