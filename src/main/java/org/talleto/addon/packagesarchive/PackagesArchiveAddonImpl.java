/*
 * All three query methods throw the same licence exception before looking at the query, so a null
 * query fails the same way as any other. isDefault reports true.
 */
package org.talleto.addon.packagesarchive;

import com.jfrog.ph.acl.model.packagearchive.PackageArchiveQuery;
import com.jfrog.ph.acl.model.packagearchive.PackageArchivesResult;

import org.talleto.util.UnsupportedByLicenseException;
import org.springframework.stereotype.Component;

/**
 * Package archiving belongs to the licensed retention module, which is not installed: every query is refused.
 */
@Component
public class PackagesArchiveAddonImpl implements PackagesArchiveAddon {

    @Override
    public boolean validateQuery(PackageArchiveQuery query) {
        throw refused();
    }

    @Override
    public PackageArchivesResult getPackagesToArchive(PackageArchiveQuery query) {
        throw refused();
    }

    @Override
    public int getPackagesCountToArchive(PackageArchiveQuery query) {
        throw refused();
    }

    /**
     * Returns the exception rather than throwing it, so that each caller writes throw; this lets
     * the non-void methods compile without a return statement.
     */
    private static UnsupportedByLicenseException refused() {
        return new UnsupportedByLicenseException("Package archiving requires the COLD_STORAGE entitlement, " +
                "which the installed licence does not grant");
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
