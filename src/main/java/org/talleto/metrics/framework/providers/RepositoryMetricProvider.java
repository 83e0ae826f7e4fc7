/*
 * Builds repository metrics from the basic configuration view of all repositories. It reports a
 * count for each pair of repository kind and package type. For virtual and federated repositories
 * it also reports the average and maximum member count per pair. collect makes two separate
 * passes, each fetching the view from the service again: one fills a count map and one fills
 * NumericValuesSummary accumulators. Both maps are then turned into labelled metrics in one list.
 * Configs missing either the kind or the package type are skipped in both passes, and every metric
 * carries "type" and "package" labels taken from the RepoTypeAndPackage key.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.metrics.framework.providers.util.NumericValuesSummary;
import org.talleto.metrics.framework.providers.util.RepoTypeAndPackage;
import org.talleto.model.BasicRepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.Metric.MetricType;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

import static org.talleto.metrics.MetricsUtil.addMetricWithLabelsToList;

/**
 * A repositories metric provider
 */
@Component
public class RepositoryMetricProvider implements MetricProvider {

    /**
     * Only these repository kinds contribute member statistics; all kinds are counted.
     */
    private static final Set<RepoDetailsType> MEMBER_TYPES = Set.of(RepoDetailsType.VIRTUAL, RepoDetailsType.FEDERATED);

    private final RepositoryService repositoryService;

    public RepositoryMetricProvider(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public String getName() {
        return "jfrt_repo";
    }

    @Override
    public String getDescription() {
        return "Artifactory Repository Metric Provider";
    }

    @Override
    public List<Metric> collect() {
        // The counts are built before the member stats, so the returned list holds every by_type
        // metric ahead of the avg_members and max_members metrics.
        Map<RepoTypeAndPackage, Long> countByType = collectCountByType();
        Map<RepoTypeAndPackage, NumericValuesSummary> countMembersByType = collectMemberStats();

        List<Metric> metrics = new ArrayList<>();
        addCountByTypeMetrics(countByType, metrics);
        addMemberStatsMetrics(countMembersByType, metrics);

        return metrics;
    }

    /**
     * Collects the repositories count by type and package type
     *
     * @return the collected data
     */
    private Map<RepoTypeAndPackage, Long> collectCountByType() {
        Map<RepoTypeAndPackage, Long> countByType = new HashMap<>();
        // The view is fetched again here and again in collectMemberStats, so the two passes read
        // separate results from the service.
        for (BasicRepoConfig basic : repositoryService.getAllBasicRepoConfigsView()) {
            RepoDetailsType rt = basic.getRepoType();
            RepoType pt = basic.getPackageType();

            // A config missing its kind or its package type is left out of the counts rather than
            // being counted under a null label.
            if (rt != null && pt != null) {
                // The key pairs the kind's typeName with the enum constant name of the package
                // type. Equal pairs must map to the same entry for merge to add them up.
                RepoTypeAndPackage key = new RepoTypeAndPackage(rt.typeName(), pt.name());
                // The first occurrence stores 1, and each later one adds 1, so three configs with
                // the same pair end at 3.
                countByType.merge(key, 1L, Long::sum);
            }
        }
        return countByType;
    }

    /**
     * Collects member statistics by type and package type
     * Only for repositories with representation type Virtual or Federated
     *
     * @return the collected data
     */
    private Map<RepoTypeAndPackage, NumericValuesSummary> collectMemberStats() {
        Map<RepoTypeAndPackage, NumericValuesSummary> stats = new HashMap<>();
        for (BasicRepoConfig basic : repositoryService.getAllBasicRepoConfigsView()) {
            RepoDetailsType rt = basic.getRepoType();
            RepoType pt = basic.getPackageType();

            // The same null checks as the count pass, with the added rule that the kind must be
            // virtual or federated.
            if (rt != null && pt != null && MEMBER_TYPES.contains(rt)) {
                RepoTypeAndPackage key = new RepoTypeAndPackage(rt.typeName(), pt.name());
                // An accumulator is created on the first repository for a pair; each repository
                // then appends its member count, and getAverage and getMax later read from it.
                stats.computeIfAbsent(key, k -> new NumericValuesSummary())
                        .append(basic.getMemberCount());
            }
        }
        return stats;
    }

    private void addCountByTypeMetrics(Map<RepoTypeAndPackage, Long> countByType, List<Metric> metrics) {
        // Emits one by_type gauge per key, with the count as its value.
        countByType.forEach((RepoTypeAndPackage key, Long value) ->
                addMetricWithLabelsToList(
                        metrics, Map.of("type", key.repoType(), "package", key.packageType()),
                        "by_type", MetricType.GAUGE,
                        "The number of repositories by type and package type", value));
    }

    private void addMemberStatsMetrics(Map<RepoTypeAndPackage, NumericValuesSummary> countMembersByType, List<Metric> metrics) {
        countMembersByType.forEach((RepoTypeAndPackage key, NumericValuesSummary stats) -> {
            // One immutable label map serves both the average and maximum metrics of a pair, so
            // the two always carry identical labels.
            Map<String, Object> labels = Map.of("type", key.repoType(), "package", key.packageType());
            addMetricWithLabelsToList(metrics, labels,
                    "avg_members", MetricType.GAUGE,
                    "The average number of members in virtual/federated repositories", stats.getAverage());
            addMetricWithLabelsToList(metrics, labels,
                    "max_members", MetricType.GAUGE,
                    "The maximal number of members in virtual/federated repositories", stats.getMax());
        });
    }

    @Override
    public long getRefreshIntervalMillis() {
        // Works out to 60000 ms.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }
}
