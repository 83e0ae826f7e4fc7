// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;
import java.util.Map;
import org.talleto.common.repo.PackageType;

/**
 * Usage analytics and metrics reported by the package handler.
 */
public interface PackageAnalyticsService {

    void onSuccessfulPackageDownload(PackageType packageType, String repoKey, String packageName, String version);

    void onSuccessfulPackageUpload(PackageType packageType, String repoKey, String packageName, String version);

    void userCreatedToken(PackageType packageType, String username);

    void trackSuccessfulPackageUpload(PackageType packageType);

    void trackSuccessfulPackageDownload(PackageType packageType);

    void logMetric(Map<String, String> labels, String metricName, long metricValue) throws PackageException;
}
