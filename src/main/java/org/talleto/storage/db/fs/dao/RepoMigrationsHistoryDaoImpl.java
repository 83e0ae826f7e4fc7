package org.talleto.storage.db.fs.dao;

import com.jfrog.ph.acl.service.migration.RepoMigrationsHistoryPersistence;

import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The repository migrations history store of the package-handler library, in the program's database.
 */
public class RepoMigrationsHistoryDaoImpl implements RepoMigrationsHistoryPersistence {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public RepoMigrationsHistoryDaoImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }
}
