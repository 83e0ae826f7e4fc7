/*
 * Summarizes storage per repository with one grouped query over the nodes table, turning each
 * result row into a RepoStorageSummary.
 */
package org.talleto.storage.fs.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.talleto.storage.RepoStorageSummary;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * Queries over the nodes table as a whole.
 */
@Service
public class FileServiceImpl implements FileService {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public FileServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public Set<RepoStorageSummary> getRepositoriesStorageSummary() {
        Set<RepoStorageSummary> summaries = new LinkedHashSet<>();
        // Per repository, the query counts rows with node_type 0 other than the one named '.',
        // then rows with node_type 1, and sums bin_length, giving 0 when every length is null;
        // ORDER BY repo with the LinkedHashSet keeps the summaries sorted by repository key.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT repo, "
                + "SUM(CASE WHEN node_type = 0 AND node_name <> '.' THEN 1 ELSE 0 END), "
                + "SUM(CASE WHEN node_type = 1 THEN 1 ELSE 0 END), COALESCE(SUM(bin_length), 0) "
                + "FROM nodes GROUP BY repo ORDER BY repo")) {
            while (rs.next()) {
                summaries.add(new RepoStorageSummary(rs.getString(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)));
            }
        } catch (SQLException e) {
            // The SQL failure's message is added to the text and the exception is kept as the
            // cause.
            throw new StorageException("Could not count the repositories' items: " + e.getMessage(), e);
        }
        return summaries;
    }
}
