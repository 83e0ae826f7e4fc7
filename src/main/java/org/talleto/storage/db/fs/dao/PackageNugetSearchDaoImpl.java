package org.talleto.storage.db.fs.dao;

import com.jfrog.ph.acl.service.PackageNugetSearch;

import org.talleto.storage.db.DbService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The NuGet package search of the package-handler library, over the program's database.
 */
public class PackageNugetSearchDaoImpl implements PackageNugetSearch {

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final DbService dbService;

    public PackageNugetSearchDaoImpl(ArtifactoryJdbcHelper jdbcHelper, DbService dbService) {
        this.jdbcHelper = jdbcHelper;
        this.dbService = dbService;
    }
}
