package org.talleto.addon.analytics;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.repo.RepoType;

/**
 * Counts package activity for usage reports.
 */
public interface AnalyticsAddon extends Addon {

    void userCreatedToken(RepoType repoType, String username);

    void trackSuccessfulPackageUpload(RepoType repoType);

    void trackSuccessfulPackageDownload(RepoType repoType);

    /**
     * @return the live counters; readers reset what they report
     */
    PackageUsageCounter getPackageUsageData();
}
