// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service.migration;

/**
 * Stores the records of repository migrations.
 */
public interface RepoMigrationsPersistence {
}
