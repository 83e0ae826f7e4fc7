package org.talleto.addon.curation;

import java.util.Collections;
import java.util.Set;

import org.talleto.common.repo.PackageType;

/**
 * Helpers for the set of package types whose compliant versions are always served by curation.
 */
public final class ForceCVSPackagesParser {

    private ForceCVSPackagesParser() {
    }

    /**
     * @return the given set, or an empty set for null
     */
    public static Set<PackageType> emptyIfNull(Set<PackageType> forceCVSPackages) {
        return forceCVSPackages == null ? Collections.emptySet() : forceCVSPackages;
    }
}
