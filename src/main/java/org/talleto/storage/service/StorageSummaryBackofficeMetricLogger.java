/*
 * Sends each repository's used space and file count as two backoffice metrics, labelled with
 * repository name, repository type, package type and project. Nothing is sent unless
 * AolUtils.isAol() or the storagePerRepoMetricsEnabled constant is true. The loop walks the
 * repository summaries map of the given StorageSummaryInfo and counts each repository whose two
 * metrics were logged, then reports that count against the map size.
 */
package org.talleto.storage.service;

import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.storage.RepoStorageSummaryInfo;
import org.talleto.common.ConstantValues;
import org.talleto.metrics.backoffice.ArtifactoryBackofficeMetricLogger;
import org.talleto.storage.StorageSummaryInfo;
import org.talleto.util.AolUtils;
import org.jfrog.metrics.backoffice.exception.BackofficeMetricsException;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class StorageSummaryBackofficeMetricLogger {

    private final ArtifactoryBackofficeMetricLogger backofficeMetricLogger;

    public StorageSummaryBackofficeMetricLogger(ArtifactoryBackofficeMetricLogger backofficeMetricLogger) {
        this.backofficeMetricLogger = backofficeMetricLogger;
    }

    public void logMetrics(@NonNull StorageSummaryInfo storageSummaryInfo) throws BackofficeMetricsException {
        // When disabled the method returns before reading the summary at all.
        if (!isEnabled()) {
            log.trace("Storage per repo metrics are disabled");
            return;
        }
        int metricsCount = 0;
        log.info("Start logging storage summary metrics");
        for (Map.Entry<String, RepoStorageSummaryInfo> entry : storageSummaryInfo.getRepoStorageSummaries().entrySet()) {
            String repoName = entry.getKey();
            RepoStorageSummaryInfo repoSumInfo = entry.getValue();
            String repoType = repoSumInfo.getRepoType().name();
            String packageType = repoSumInfo.getType();
            String project = repoSumInfo.getProjectKey();
            // Map.of throws NullPointerException for a null value, so every repository must have a
            // non-null type, package type and project key.
            var labels = Map.of(
                    "name", repoName,
                    "repo_type", repoType,
                    "package_type", packageType,
                    "project", project
            );
            backofficeMetricLogger.logMetric(labels, "jfrt_storage_repo_used_space", repoSumInfo.getUsedSpace());
            backofficeMetricLogger.logMetric(labels, "jfrt_storage_repo_files", repoSumInfo.getFilesCount());
            // Counted only after both metrics are logged; a BackofficeMetricsException from
            // logMetric leaves the method and stops the loop.
            metricsCount++;
        }
        log.info("Finish logging storage summary metrics: {} out of {} were logged", metricsCount, storageSummaryInfo.getRepoStorageSummaries().size());
    }

    /**
     * Returns true if logging of storage metrics is enabled.
     * */
    public boolean isEnabled() {
        // Either condition alone enables logging.
        return AolUtils.isAol() || ConstantValues.storagePerRepoMetricsEnabled.getBoolean();
    }

}
