/*
 * Builds federation mirror-lag gauges from the lag list returned by FederatedStatusService each
 * time collect is called. When a setting is on, lags whose member is disabled are dropped first,
 * checked through FederationMetricsHelper, so the maximum and the threshold counts all read the
 * same filtered list. It reports the maximum lag, then a gauge for each lag at or above the sync
 * threshold, then counts of those mirrors and of their distinct local repos, and optionally the
 * total number of disabled members. Nothing is kept between calls; each collect builds a new
 * metric list.
 */
package org.talleto.metrics.framework.federation.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.federation.FederatedStatusService;
import org.talleto.federation.MirrorInfo;
import org.talleto.federation.MirrorLagInfo;
import org.talleto.metrics.framework.federation.FederationMetricsHelper;
import org.jfrog.client.util.PathUtils;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.MetricProvider;

@Slf4j
public class MirrorsLagMetricsProvider implements FederationMetricsProvider {
    static final String PROVIDER_NAME = "jfrt_federation";
    static final String PROVIDER_DESCRIPTION = "Federation member mirrors lag metrics";

    // metrics per member
    static final String MEMBER_LAG = "member_lag";
    static final String MEMBER_LAG_DESCRIPTION = "lag in milliseconds per federated repo";

    // summary metrics
    static final String MAX_LAG = "max_lag_ms";
    static final String MAX_LAG_DESCRIPTION = "maximum lag of all federated repositories in milliseconds";
    static final String NUM_OF_MIRRORS = "num_mirrors_exceeding_lag_threshold";
    static final String NUM_OF_MIRRORS_DESCRIPTION = "number of mirrors that have lags that exceed the threshold";
    static final String NUM_OF_REPOS = "num_repos_exceeding_lag_threshold";
    static final String NUM_OF_REPOS_DESCRIPTION = "number of distinct local repos that have lags that exceed the threshold";
    static final String NUM_OF_DISABLED_MEMBERS = "num_members_disabled";
    static final String NUM_OF_DISABLED_MEMBERS_DESCRIPTION = "total number of disabled federation members";

    // metric labels
    static final String LOCAL_REPO_LABEL = "local_repo_key";
    static final String REMOTE_REPO_LABEL = "remote_repo_key";
    static final String REMOTE_URL_LABEL = "remote_url";

    private final FederatedStatusService federatedStatusService;
    private final FederationMetricsHelper metricsHelper;

    public MirrorsLagMetricsProvider(FederatedStatusService federatedStatusService,
                                     FederationMetricsHelper metricsHelper) {
        this.federatedStatusService = federatedStatusService;
        this.metricsHelper = metricsHelper;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    @Override
    public String getDescription() {
        return PROVIDER_DESCRIPTION;
    }

    @Override
    public long getRefreshIntervalMillis() {
        // refresh every 5 seconds
        return 5000;
    }

    @Override
    public List<Metric> collect() {
        log.trace("Collecting mirror lag metrics");
        //getting data
        List<MirrorLagInfo> lags = federatedStatusService.getMirrorsLag();
        log.trace("Mirror lag size before filter: {}", lags.size());
        // This filter must run before the maximum and the threshold step, or disabled members
        // would still set the max lag and count toward the threshold gauges.
        if (ConstantValues.federatedMetricsExcludeDisabledMembers.getBoolean()) {
            lags = lags.stream().filter(this::isMemberEnabled).toList();
        }
        log.trace("Mirror lag size after filter: {}", lags.size());
        List<Metric> metrics = new ArrayList<>();
        // calculating max lag
        long maxLag = lags.stream().mapToLong(MirrorLagInfo::getLagInMS).max().orElse(0L);
        // An empty lag list gives a maximum of 0 through orElse, so this gauge is added on every
        // collect, even when there are no mirrors.
        metrics.add(maxLagMetric(maxLag));
        // filter the mirror lags by sync threshold time
        List<MirrorLagInfo> aboveThresholdLags = filterByThreshold(lags);
        // each member above threshold mirror lag
        aboveThresholdLags.stream()
                .map(this::mirrorLagMetric)
                .forEach(metrics::add);
        // count mirrors above threshold lag
        metrics.add(aboveThresholdLagsCountMetric(aboveThresholdLags.size()));
        // count distinct local repos above threshold lag
        long distinctRepoCount = aboveThresholdLags.stream().map(MirrorInfo::getLocalRepoKey).distinct().count();
        // A local repo mirrored to several remotes is counted once here but once per mirror in the
        // previous gauge: two lagging mirrors of "a" and one of "b" give 3 mirrors but 2 repos.
        metrics.add(aboveThresholdDistinctLocalReposCountMetric(distinctRepoCount));
        // count disabled members
        if (ConstantValues.federatedMetricsEnableTotalDisabledMembersCount.getBoolean()) {
            // This count comes from the helper and not from the lag list, so the exclusion filter
            // above does not change it.
            long disabledFedMembersCount = metricsHelper.countDisabledFederationMembers();
            metrics.add(disabledMembersCountMetric(disabledFedMembersCount));
        }
        log.trace("Finished collecting mirror lag metrics");
        return metrics;
    }

    private boolean isMemberEnabled(MirrorLagInfo item) {
        //correlation with system federated members
        String remoteUrl = PathUtils.trimSlashes(item.getRemoteUrl());
        log.trace("Remote url before check member enabled: {}", remoteUrl);
        return metricsHelper.checkFedMemberEnabled(item.getLocalRepoKey(),
                String.join("/", remoteUrl, item.getRemoteRepoKey()));
    }

    @Override
    public MetricProvider.ReportType getReportType() {
        return MetricProvider.ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    /**
     * The comparison is inclusive: with a threshold of 1000, lags of 999, 1000 and 2500 keep only
     * 1000 and 2500. A threshold of zero or less turns filtering off and returns the input list,
     * so every lag is counted as above the threshold.
     */
    private List<MirrorLagInfo> filterByThreshold(List<MirrorLagInfo> lags) {
        long threshold = ConstantValues.federatedMetricSyncThresholdTimeMs.getLong();
        if (threshold > 0) {
            return lags.stream().filter(item -> item.getLagInMS() >= threshold).toList();
        }
        return lags;
    }

    /**
     * The labels use the remote URL exactly as reported, untrimmed, unlike the member check.
     * Map.of throws on a null value, so the local key, remote key and URL must all be non-null.
     */
    private Metric mirrorLagMetric(MirrorLagInfo info) {
        return Metric.builder()
                .name(MEMBER_LAG)
                .type(Metric.MetricType.GAUGE)
                .labels(Map.of(
                        LOCAL_REPO_LABEL, info.getLocalRepoKey(),
                        REMOTE_REPO_LABEL, info.getRemoteRepoKey(),
                        REMOTE_URL_LABEL, info.getRemoteUrl()))
                .description(MEMBER_LAG_DESCRIPTION)
                .value(info.getLagInMS())
                .build();
    }

    /**
     * The summary gauges built here and below have no labels, so each emits a single value per
     * collect.
     */
    private Metric maxLagMetric(long maxLag) {
        return Metric.builder()
                .name(MAX_LAG)
                .type(Metric.MetricType.GAUGE)
                .description(MAX_LAG_DESCRIPTION)
                .value(maxLag)
                .build();
    }

    private Metric aboveThresholdLagsCountMetric(long count) {
        return Metric.builder()
                .name(NUM_OF_MIRRORS)
                .type(Metric.MetricType.GAUGE)
                .description(NUM_OF_MIRRORS_DESCRIPTION)
                .value(count)
                .build();
    }

    private Metric aboveThresholdDistinctLocalReposCountMetric(long count) {
        return Metric.builder()
                .name(NUM_OF_REPOS)
                .type(Metric.MetricType.GAUGE)
                .description(NUM_OF_REPOS_DESCRIPTION)
                .value(count)
                .build();
    }

    private Metric disabledMembersCountMetric(long count) {
        return Metric.builder()
                .name(NUM_OF_DISABLED_MEMBERS)
                .type(Metric.MetricType.GAUGE)
                .description(NUM_OF_DISABLED_MEMBERS_DESCRIPTION)
                .value(count)
                .build();
    }


}
