/*
 * Builds storage metrics from the locally cached storage summary: overall totals, aggregates per
 * repository type and package, and aggregates over projects. collect and getLastUpdatedMillis each
 * fetch the cache through getStorageSummary, which turns an unavailable cache into null. Both then
 * degrade instead of failing, collect to an empty list and getLastUpdatedMillis to zero.
 * Repository and project figures are folded into NumericValuesSummary accumulators, whose count,
 * sum and max become separate metrics, so no single repository or project is reported on its own.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.talleto.api.repo.storage.RepoStorageSummaryInfo;
import org.talleto.metrics.MetricsUtil;
import org.talleto.metrics.framework.providers.util.NumericValuesSummary;
import org.talleto.metrics.framework.providers.util.RepoTypeAndPackage;
import org.talleto.storage.CacheUnAvailableException;
import org.talleto.storage.StorageSummaryInfo;
import org.talleto.storage.StorageSummaryService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

/**
 * A provider of aggregated information about the used storage.
 * The storage data is extracted from the locally cached storage summary.
 */
@Component
public class StorageSummaryMetricProvider implements MetricProvider {
    /**
     * This is the only data source; the provider keeps no state of its own between collections.
     */
    private final StorageSummaryService storageSummaryService;

    public StorageSummaryMetricProvider(StorageSummaryService storageSummaryService) {
        this.storageSummaryService = storageSummaryService;
    }

    @Override
    public String getName() {
        return "jfrt_stg_summary";
    }

    @Override
    public String getDescription() {
        return "Artifactory Storage Summary Metrics (cached)";
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DEDUPED;
    }

    @Override
    public long getRefreshIntervalMillis() {
        // Sixty seconds, converted to 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60L);
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }

    @Override
    public long getLastUpdatedMillis() {
        StorageSummaryInfo info = getStorageSummary();
        // Reports 0 as the last update time when the cached summary cannot be read.
        return info == null ? 0 : info.getLastUpdated();
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();

        StorageSummaryInfo info = getStorageSummary();
        // All three metric groups are built from one cache read, so they describe the same
        // snapshot. When there is no cache, the list stays empty.
        if (info != null) {
            addGeneralMetrics(metrics, info);
            addRepositoryMetrics(metrics, info);
            addProjectMetrics(metrics, info);
        }

        return metrics;
    }

    /**
     * Each value is read straight from the summary without aggregation. The binaries figures come
     * from the summary's binaries info, so that info must be present.
     */
    private void addGeneralMetrics(List<Metric> metrics, StorageSummaryInfo info) {
        // The UNIX timestamp of the last storage summary checkpoint
        MetricsUtil.addMetricToList(metrics, "checkpoint_time", Metric.MetricType.GAUGE,
                "The UNIX timestamp of the last storage summary checkpoint", info.getLastUpdated());

        // The total size of all artifacts stored in all repositories
        MetricsUtil.addMetricToList(metrics, "size", Metric.MetricType.BYTES,
                "The total size of all artifacts stored in all repositories", info.getTotalSize());
        // The total number of files stored in all repositories
        MetricsUtil.addMetricToList(metrics, "files", Metric.MetricType.GAUGE,
                "The total number of files stored in all repositories", info.getTotalFiles());

        // The total number of folders stored in all repositories
        MetricsUtil.addMetricToList(metrics, "folders", Metric.MetricType.GAUGE,
                "The total number of folders stored in all repositories", info.getTotalFolders());

        // Total number of binaries in storage, as reported by the last storage summary checkpoint
        MetricsUtil.addMetricToList(metrics, "checkpoint_binaries", Metric.MetricType.GAUGE,
                "The number of all binaries at last checkpoint", info.getBinariesInfo().getBinariesCount());
        // Total size of binaries in storage, as reported by the last storage summary checkpoint
        MetricsUtil.addMetricToList(metrics, "checkpoint_binaries_size", Metric.MetricType.BYTES,
                "The size of all binaries at last checkpoint", info.getBinariesInfo().getBinariesSize());
    }

    private void addRepositoryMetrics(List<Metric> metrics, StorageSummaryInfo info) {
        // aggregate repository data by type and package, i.e. two local maven repositories will be aggregated to one
        Map<RepoTypeAndPackage, RepoStats> repoStatsMap = new HashMap<>();
        for (RepoStorageSummaryInfo repo : info.getRepoStorageSummaries().values()) {
            RepoTypeAndPackage key = new RepoTypeAndPackage(repo.getRepoType().name(), repo.getType());
            // computeIfAbsent creates a group when its first repository arrives, so every group in
            // the map has at least one member and no empty accumulator is ever reported.
            RepoStats stats = repoStatsMap.computeIfAbsent(key, k -> new RepoStats());
            // Each repository appends once to all three accumulators of its group, so their counts
            // stay equal and any one of them counts the repositories in that group.
            stats.filesCount.append(repo.getFilesCount());
            stats.foldersCount.append(repo.getFoldersCount());
            stats.usedSpace.append(repo.getUsedSpace());
        }
        repoStatsMap.forEach((typeAndPackage, stats) -> {
            // Map.of rejects null values, so both the repository type name and the package type
            // must be non-null here.
            Map<String, Object> labels = Map.of("type", typeAndPackage.repoType(),
                    "package", typeAndPackage.packageType());

            // Example: two repositories of the same type and package, using 10 and 30 bytes, give
            // repo_count 2, repo_size 40 and repo_max_size 30, all under one shared pair of type
            // and package labels.
            MetricsUtil.addMetricWithLabelsToList(metrics, labels, "repo_count", Metric.MetricType.GAUGE,
                    "The number of repositories (from storage stats)", stats.usedSpace.getCount());

            MetricsUtil.addMetricWithLabelsToList(metrics, labels, "repo_size", Metric.MetricType.BYTES,
                    "The total storage size (in bytes), per repository type", stats.usedSpace.getSum());
            MetricsUtil.addMetricWithLabelsToList(metrics, labels, "repo_files", Metric.MetricType.GAUGE,
                    "The total number of files per repository type", stats.filesCount.getSum());
            MetricsUtil.addMetricWithLabelsToList(metrics, labels, "repo_folders", Metric.MetricType.GAUGE,
                    "The total number of folders per repository type", stats.foldersCount.getSum());

            // The max metrics expose the largest single repository in the group, which the sums
            // alone would hide.
            MetricsUtil.addMetricWithLabelsToList(metrics, labels, "repo_max_size", Metric.MetricType.BYTES,
                    "The maximum storage size (in bytes) per repository type", stats.usedSpace.getMax());
            MetricsUtil.addMetricWithLabelsToList(metrics, labels, "repo_max_files", Metric.MetricType.GAUGE,
                    "The maximum number of files per repository type", stats.filesCount.getMax());
            MetricsUtil.addMetricWithLabelsToList(metrics, labels, "repo_max_folders", Metric.MetricType.GAUGE,
                    "The maximum number of folders per repository type", stats.foldersCount.getMax());
        });
    }

    private void addProjectMetrics(List<Metric> metrics, StorageSummaryInfo info) {
        // project_count counts only the entries of the files-count map, while sizes come from a
        // separate map. For example, file counts of 5 and 7 give project_count 2, project_files 12
        // and project_max_files 7.
        NumericValuesSummary projectFilesCount = new NumericValuesSummary();
        info.getProjectsTotalFilesCount().values().forEach(projectFilesCount::append);
        NumericValuesSummary projectFilesSize = new NumericValuesSummary();
        info.getProjectsTotalSizes().values().forEach(projectFilesSize::append);

        // The total number of projects.
        MetricsUtil.addMetricToList(metrics, "project_count", Metric.MetricType.GAUGE,
                "The total number of projects", projectFilesCount.getCount());
        // The total size of files in all projects.
        MetricsUtil.addMetricToList(metrics, "project_size", Metric.MetricType.BYTES,
                "The total size of files in all projects", projectFilesSize.getSum());
        // The total number of files in all projects.
        MetricsUtil.addMetricToList(metrics, "project_files", Metric.MetricType.GAUGE,
                "The total number of files in all projects", projectFilesCount.getSum());
        // The maximal size of a project (in bytes).
        MetricsUtil.addMetricToList(metrics, "project_max_size", Metric.MetricType.BYTES,
                "The maximal size of a project (in bytes)", projectFilesSize.getMax());
        // The maximal number of files in a single project.
        MetricsUtil.addMetricToList(metrics, "project_max_files", Metric.MetricType.GAUGE,
                "The maximal number of files in a single project", projectFilesCount.getMax());
    }

    /**
     * Callers must handle null, which here means the cache is unavailable and not that the summary
     * is empty.
     */
    private StorageSummaryInfo getStorageSummary() {
        try {
            return storageSummaryService.getLocalCache();
        } catch (CacheUnAvailableException ignored) {
            // the cached summary is not available, no metrics can be reported
            return null;
        }
    }

    /**
     * Holds the per-group accumulators for one repository type and package. addRepositoryMetrics
     * fills them in its first loop and reads them in its second.
     */
    static class RepoStats {
        final NumericValuesSummary filesCount = new NumericValuesSummary();
        final NumericValuesSummary foldersCount = new NumericValuesSummary();
        final NumericValuesSummary usedSpace = new NumericValuesSummary();
    }
}
