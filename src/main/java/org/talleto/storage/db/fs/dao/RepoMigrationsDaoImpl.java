package org.talleto.storage.db.fs.dao;

import com.jfrog.ph.acl.service.migration.RepoMigrationsPersistence;

import org.talleto.storage.db.DbService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The repository migrations store of the package-handler library, in the program's database.
 */
public class RepoMigrationsDaoImpl implements RepoMigrationsPersistence {

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final DbService dbService;

    public RepoMigrationsDaoImpl(ArtifactoryJdbcHelper jdbcHelper, DbService dbService) {
        this.jdbcHelper = jdbcHelper;
        this.dbService = dbService;
    }
}
