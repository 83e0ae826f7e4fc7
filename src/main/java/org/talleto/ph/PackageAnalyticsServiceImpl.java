/*
 * Forwards package download, upload and token events to platform addons, and metrics to a
 * backoffice logger. Each event method looks up its addon by type from AddonsManager at call time,
 * converts the PackageType to a RepoType through the constant's name, and passes the arguments on.
 * Onboarding events go to OnBoardingAddon, while token creation and upload/download tracking go to
 * AnalyticsAddon.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.service.PackageAnalyticsService;

import java.util.Map;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.analytics.AnalyticsAddon;
import org.talleto.addon.onboarding.OnBoardingAddon;
import org.talleto.common.repo.PackageType;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.metrics.backoffice.ArtifactoryBackofficeMetricLogger;
import org.jfrog.metrics.backoffice.exception.BackofficeMetricsException;

public class PackageAnalyticsServiceImpl implements PackageAnalyticsService {

    private final AddonsManager addonsManager;
    private final ArtifactoryBackofficeMetricLogger backofficeMetricLogger;

    public PackageAnalyticsServiceImpl(AddonsManager addonsManager,
                                       ArtifactoryBackofficeMetricLogger backofficeMetricLogger) {
        this.addonsManager = addonsManager;
        this.backofficeMetricLogger = backofficeMetricLogger;
    }

    @Override
    public void onSuccessfulPackageDownload(PackageType packageType, String repoKey, String packageName, String version) {
        // The addon is fetched on every call rather than stored in a field, so the addon that
        // AddonsManager currently returns is the one used.
        OnBoardingAddon onBoardingAddon = addonsManager.addonByType(OnBoardingAddon.class);
        onBoardingAddon.userDownloadedPackage(RepoType.fromType(packageType.name()), repoKey, packageName, version);
    }

    @Override
    public void onSuccessfulPackageUpload(PackageType packageType, String repoKey, String packageName, String version) {
        OnBoardingAddon onBoardingAddon = addonsManager.addonByType(OnBoardingAddon.class);
        onBoardingAddon.userUploadedPackage(RepoType.fromType(packageType.name()), repoKey, packageName, version);
    }

    @Override
    public void userCreatedToken(PackageType packageType, String username) {
        AnalyticsAddon analyticsAddon = addonsManager.addonByType(AnalyticsAddon.class);
        analyticsAddon.userCreatedToken(RepoType.fromType(packageType.name()), username);
    }

    @Override
    public void trackSuccessfulPackageUpload(PackageType packageType) {
        AnalyticsAddon analyticsAddon = addonsManager.addonByType(AnalyticsAddon.class);
        analyticsAddon.trackSuccessfulPackageUpload(RepoType.fromType(packageType.name()));
    }

    @Override
    public void trackSuccessfulPackageDownload(PackageType packageType) {
        AnalyticsAddon analyticsAddon = addonsManager.addonByType(AnalyticsAddon.class);
        analyticsAddon.trackSuccessfulPackageDownload(RepoType.fromType(packageType.name()));
    }

    @Override
    public void logMetric(Map<String, String> labels, String metricName, long metricValue) throws PackageException {
        try {
            backofficeMetricLogger.logMetric(labels, metricName, metricValue);
        } catch (BackofficeMetricsException e) {
            // Only the cause's message is kept; the exception itself is not chained, and every
            // logger failure is reported as 400 Bad Request, whatever its cause.
            throw new PackageException(400, "Bad Request", e.getMessage());
        }
    }
}
