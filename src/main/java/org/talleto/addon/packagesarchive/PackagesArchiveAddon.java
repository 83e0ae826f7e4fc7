/*
 * Declares three operations on an archive query: validating it, listing the matching package
 * versions and counting them. Each of them may throw PackageException.
 */
package org.talleto.addon.packagesarchive;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.model.packagearchive.PackageArchiveQuery;
import com.jfrog.ph.acl.model.packagearchive.PackageArchivesResult;

import org.talleto.common.addon.Addon;

/**
 * Finds package versions that match archive (retention) queries.
 */
public interface PackagesArchiveAddon extends Addon {

    boolean validateQuery(PackageArchiveQuery query) throws PackageException;

    PackageArchivesResult getPackagesToArchive(PackageArchiveQuery query) throws PackageException;

    /**
     * Returns only the number of matches, as an int, without building the result that
     * getPackagesToArchive returns.
     */
    int getPackagesCountToArchive(PackageArchiveQuery query) throws PackageException;
}
