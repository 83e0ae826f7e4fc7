package org.talleto.storage.db.fs.dao;

import java.sql.SQLException;

import org.talleto.repo.RepoStatDto;

/**
 * The repository statistics table: the last download and upload times per repository.
 */
public interface RepoStatsDao {

    /**
     * Stores the repository's statistics, moving the stored times forward; creates the row when missing.
     * Fails when the repository does not exist.
     */
    void upsert(String repoKey, RepoStatDto stat) throws SQLException;
}
