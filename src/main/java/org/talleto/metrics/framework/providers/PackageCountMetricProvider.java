/*
 * Reports total file counts per repository type for the types in GENERIC_PACKAGES_TYPES, taken
 * from the local cache of the storage summary. Apart from the framework's refresh interval,
 * collect also throttles itself through lastUpdatedMillis. It skips work until the configured
 * package-count interval, in minutes, has passed since its last run. The repository summaries are
 * grouped by type and their file counts summed, and a helper then emits the metrics from that map.
 * An unavailable cache counts as absent in both collect and getLastUpdatedMillis, which then
 * return an empty list or 0 instead of throwing.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.storage.RepoStorageSummaryInfo;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.metrics.framework.packages.PackagesConsumptionMetricsHelper;
import org.talleto.storage.CacheUnAvailableException;
import org.talleto.storage.StorageSummaryInfo;
import org.talleto.storage.StorageSummaryService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;

import static org.talleto.common.ConstantValues.consumptionUsageMetricsCollectorIntervalSeconds;
import static org.talleto.common.ConstantValues.consumptionUsageMetricsPackagesCountIntervalMinutes;

@Slf4j
public class PackageCountMetricProvider implements MetricProvider {

    /**
     * Display names, matched against the type string of each repository summary; only repositories
     * of these types are counted.
     */
    private static final Set<String> GENERIC_PACKAGES_TYPES = Set.of(
            RepoType.Generic.getDisplayName(),
            RepoType.GitLfs.getDisplayName(),
            RepoType.VCS.getDisplayName()
    );

    private final StorageSummaryService storageSummaryService;
    /**
     * Time of the last collect that passed the interval check. Starting at -1 makes the first
     * check compare against a time long past.
     */
    private long lastUpdatedMillis = -1;

    public PackageCountMetricProvider(StorageSummaryService storageSummaryService) {
        this.storageSummaryService = storageSummaryService;
    }

    @Override
    public String getName() {
        return "jfrt_package_count";
    }

    @Override
    public String getDescription() {
        return "Packages count consumption metrics";
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        StorageSummaryInfo info = getStorageSummary();
        // Returns 0 when the cache is unavailable, otherwise the timestamp kept by the storage
        // summary itself.
        return info == null ? 0 : info.getLastUpdated();
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(consumptionUsageMetricsCollectorIntervalSeconds.getLong());
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }

    @Override
    public List<Metric> collect() {
        log.debug("Started collecting package count metrics");
        List<Metric> metrics = new ArrayList<>();
        StorageSummaryInfo localCache = getStorageSummary();
        // With no summary, collect returns before touching lastUpdatedMillis, so the next call
        // tries again rather than waiting out the interval.
        if (localCache == null) {
            return metrics;
        }


        int countIntervalMinutes = consumptionUsageMetricsPackagesCountIntervalMinutes.getInt();
        // Example: with a 60-minute interval and a last run at T, a call at T+30 min sees T+60 min
        // later than now and skips. A call at T+61 min goes ahead.
        if (lastUpdatedMillis + TimeUnit.MINUTES.toMillis(countIntervalMinutes)
                > System.currentTimeMillis()) {
            log.debug("Skipping package count metrics collection, last update was less than {} minutes ago", countIntervalMinutes);
            return metrics;
        }
        // The timestamp is recorded only once the cache is present and the interval has passed,
        // before the counts are computed.
        lastUpdatedMillis = System.currentTimeMillis();

        // Example: two Generic repositories with 10 and 5 files and one GitLfs repository with 3
        // give Generic=15 and GitLfs=3. Other types are dropped, and a listed type with no
        // repositories has no entry at all.
        Map<String, Long> repoTypeToFilesCount = localCache.getRepoStorageSummaries().values().stream()
                .filter(r -> GENERIC_PACKAGES_TYPES.contains(r.getType()))
                .collect(Collectors.groupingBy(RepoStorageSummaryInfo::getType,
                        Collectors.summingLong(RepoStorageSummaryInfo::getFilesCount)));

        PackagesConsumptionMetricsHelper.collectPackagesCountMetrics(metrics, repoTypeToFilesCount);

        return metrics;
    }

    private StorageSummaryInfo getStorageSummary() {
        try {
            // CacheUnAvailableException is turned into null so callers can test for a missing
            // cache without handling the exception.
            return storageSummaryService.getLocalCache();
        } catch (CacheUnAvailableException ignored) {
            log.debug("Storage summary is unavailable, cannot collect data");
            return null;
        }
    }
}
