/*
 * Collects per-request metrics for remote repositories in memory, keyed by repository, package
 * type, HTTP method and UTC hour, then writes them at flush time into hourly, daily and per-status
 * tables through additive merges, and finally deletes rows older than the retention window.
 * recordRequest and flushStats share the accumulator map and a read-write lock: recorders hold the
 * read lock while updating, and flush holds the write lock only long enough to take and clear a
 * snapshot, so the database writes run without blocking recorders. The constructor schedules a
 * cron task for RemoteRepoStatsCollectionJob. queryStats reads back daily rows and daily status
 * rows, folds them per repository, then filters, sorts and paginates, and derives global and
 * per-repository averages and rates.
 */
package org.talleto.remote.stats;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.storage.db.remote.stats.dao.RemoteRepoStatsDailyDao;
import org.talleto.storage.db.remote.stats.dao.RemoteRepoStatsHourlyDao;
import org.talleto.storage.db.remote.stats.dao.RemoteRepoStatsStatusDao;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsEntity;
import org.talleto.storage.db.remote.stats.entity.RemoteRepoStatsStatusEntity;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RemoteRepoStatsServiceImpl implements RemoteRepoStatsService {

    /**
     * Hourly and daily status rows share one table through statusDao and are told apart by this
     * value; queryStats reads only the daily ones.
     */
    private static final String AGGREGATION_HOURLY = "hourly";
    private static final String AGGREGATION_DAILY = "daily";

    private final TaskService taskService;
    private final RemoteRepoStatsHourlyDao hourlyDao;
    private final RemoteRepoStatsDailyDao dailyDao;
    private final RemoteRepoStatsStatusDao statusDao;

    /**
     * In-memory accumulator for request data.
     * Key: combination of repositoryKey + packageType + httpMethod + hourBucket
     * Value: atomic accumulator for various metrics
     */
    private final ConcurrentHashMap<AccumulatorKey, StatsAccumulator> accumulatorMap = new ConcurrentHashMap<>();

    /**
     * Lock to coordinate flush with concurrent record operations.
     * Read lock for recordRequest (multiple concurrent operations).
     * Write lock for flushStats (exclusive operation).
     */
    private final ReentrantReadWriteLock flushLock = new ReentrantReadWriteLock();

    /**
     * Scheduling happens as a side effect of construction, so each instance starts its own cron
     * task.
     */
    public RemoteRepoStatsServiceImpl(TaskService taskService,
                                      RemoteRepoStatsHourlyDao hourlyDao,
                                      RemoteRepoStatsDailyDao dailyDao,
                                      RemoteRepoStatsStatusDao statusDao) {
        this.taskService = taskService;
        this.hourlyDao = hourlyDao;
        this.dailyDao = dailyDao;
        this.statusDao = statusDao;
        setupCollectionJob();
    }

    @Override
    public void recordRequest(String repositoryKey, String repoPackageType, String httpMethod,
                              int statusCode, long responseTimeMs, long ttfbMs, long responseSize) {
        // Use read lock to allow concurrent recording, but block during flush (write lock)
        flushLock.readLock().lock();
        try {
            // The bucket comes from the time of recording, truncated to the UTC hour, so a call at
            // 10:59:59.900 UTC lands in the 10:00 bucket and one at 11:00:00.100 starts a new key.
            long hourBucket = computeHourBucket(Instant.now());
            AccumulatorKey key = new AccumulatorKey(repositoryKey, repoPackageType, httpMethod, hourBucket);
            // computeIfAbsent is atomic, so concurrent recorders of the same key share one
            // accumulator; holding the read lock across this and record() means flush cannot clear
            // the map in between, which would otherwise let an increment land in an accumulator
            // already taken into a snapshot and be lost.
            StatsAccumulator accumulator = accumulatorMap.computeIfAbsent(key, k -> new StatsAccumulator());
            accumulator.record(statusCode, responseTimeMs, ttfbMs, responseSize);
        } finally {
            flushLock.readLock().unlock();
        }
    }

    @Override
    public void flushStats() {
        // Use write lock to ensure exclusive access during flush
        // This prevents lost updates when recordRequest is called concurrently
        flushLock.writeLock().lock();
        Map<AccumulatorKey, StatsAccumulator> snapshot;
        try {
            // Take current accumulator map atomically
            snapshot = new ConcurrentHashMap<>(accumulatorMap);
            accumulatorMap.clear();
        } finally {
            flushLock.writeLock().unlock();
        }

        // An empty snapshot still falls through to cleanupOldRecords, so retention deletes run on
        // every flush.
        if (snapshot.isEmpty()) {
            log.debug("No remote repo stats to flush");
        } else {
            log.debug("Flushing remote repo stats for {} keys", snapshot.size());

            for (Map.Entry<AccumulatorKey, StatsAccumulator> entry : snapshot.entrySet()) {
                AccumulatorKey key = entry.getKey();
                StatsAccumulator acc = entry.getValue();

                // Each key is written in its own try, so one failing key is logged and the rest
                // continue; writes already made for that key stay, and its counts are dropped with
                // the snapshot rather than retried.
                try {
                    // Write hourly stats
                    flushHourlyStats(key, acc);

                    // Aggregate to daily
                    flushDailyStats(key, acc);

                    // Write status detail for both hourly and daily
                    flushStatusDetails(key, acc);
                } catch (Exception e) {
                    log.warn("Failed to flush remote repo stats for repo={}, bucket={}",
                            key.repositoryKey, key.hourBucket, e);
                }
            }
        }

        // Cleanup old records based on retention configuration
        cleanupOldRecords();

        // The count logged is the number of keys in the snapshot, including any that failed.
        log.debug("Remote repo stats flush completed for {} entries", snapshot.size());
    }

    /**
     * Because each flush resets the accumulators, every merge carries only the counts gathered
     * since the previous flush, and several flushes within one hour each send partial totals for
     * the same hour bucket.
     */
    private void flushHourlyStats(AccumulatorKey key, StatsAccumulator acc) {
        RemoteRepoStatsEntity entity = buildStatsEntity(key, acc, key.hourBucket);
        hourlyDao.additiveMerge(entity);
    }

    /**
     * The same per-key totals also go to the daily table under the UTC midnight of the hour
     * bucket, so an hour bucket of 13:00 UTC merges into 00:00 UTC of that day.
     */
    private void flushDailyStats(AccumulatorKey key, StatsAccumulator acc) {
        long dayBucket = computeDayBucket(key.hourBucket);
        RemoteRepoStatsEntity entity = buildStatsEntity(key, acc, dayBucket);
        dailyDao.additiveMerge(entity);
    }

    /**
     * Averages use integer division: a ttfbSum of 250 ms over 3 requests gives ttfbAvg 83. The
     * transfer rate in bytes per second uses total bytes over total response time, so 5000 bytes
     * in 2000 ms gives 5000*1000/2000 = 2500. The max is only the maximum seen since the last
     * flush.
     */
    private RemoteRepoStatsEntity buildStatsEntity(AccumulatorKey key, StatsAccumulator acc, long bucket) {
        long totalRequests = acc.totalRequestCount.get();
        long totalTimeMs = acc.totalResponseTimeMs.get();
        long totalSize = acc.totalResponseSize.get();

        // Compute TTFB average
        long ttfbAvg = totalRequests > 0 ? acc.ttfbSum.get() / totalRequests : 0L;

        // Compute transfer rate (bytes per second)
        long transferRate = totalTimeMs > 0 ? (totalSize * 1000L) / totalTimeMs : 0L;

        return RemoteRepoStatsEntity.builder()
                .repositoryKey(key.repositoryKey)
                .repoPackageType(key.repoPackageType)
                .updateTime(bucket)
                .totalRequestCount(totalRequests)
                .totalResponseTimeMs(totalTimeMs)
                .maxResponseTimeMs(acc.maxResponseTimeMs.get())
                .ttfbAvg(ttfbAvg)
                .totalResponseSize(totalSize)
                .status2xxCount(acc.status2xxCount.get())
                .status3xxCount(acc.status3xxCount.get())
                .status4xxCount(acc.status4xxCount.get())
                .status5xxCount(acc.status5xxCount.get())
                .httpMethod(key.httpMethod)
                .transferRate(transferRate)
                .build();
    }

    /**
     * Each status code with a positive count produces one hourly and one daily row. Unlike the
     * class counters, these rows cover every code recorded, including ones outside 200–599.
     */
    private void flushStatusDetails(AccumulatorKey key, StatsAccumulator acc) {
        // Collect all status entities first, then merge them
        List<RemoteRepoStatsStatusEntity> hourlyStatusEntities = new ArrayList<>();
        List<RemoteRepoStatsStatusEntity> dailyStatusEntities = new ArrayList<>();
        long dayBucket = computeDayBucket(key.hourBucket);

        // Build hourly status entities
        for (Map.Entry<Integer, AtomicLong> statusEntry : acc.statusDetails.entrySet()) {
            int statusCode = statusEntry.getKey();
            long count = statusEntry.getValue().get();
            // Zero counts are skipped so no empty status rows are merged.
            if (count <= 0) {
                continue;
            }

            // Add to hourly list
            hourlyStatusEntities.add(RemoteRepoStatsStatusEntity.builder()
                    .repositoryKey(key.repositoryKey)
                    .repoPackageType(key.repoPackageType)
                    .updateTime(key.hourBucket)
                    .aggregationType(AGGREGATION_HOURLY)
                    .statusCode(statusCode)
                    .requestCount(count)
                    .httpMethod(key.httpMethod)
                    .build());

            // Add to daily list
            dailyStatusEntities.add(RemoteRepoStatsStatusEntity.builder()
                    .repositoryKey(key.repositoryKey)
                    .repoPackageType(key.repoPackageType)
                    .updateTime(dayBucket)
                    .aggregationType(AGGREGATION_DAILY)
                    .statusCode(statusCode)
                    .requestCount(count)
                    .httpMethod(key.httpMethod)
                    .build());
        }

        // Merge hourly and daily records individually
        for (RemoteRepoStatsStatusEntity entity : hourlyStatusEntities) {
            // Each row is merged in a separate call with all hourly rows first; an exception
            // partway leaves earlier rows written and propagates to the per-key catch in
            // flushStats.
            statusDao.additiveMerge(entity);
        }
        for (RemoteRepoStatsStatusEntity entity : dailyStatusEntities) {
            statusDao.additiveMerge(entity);
        }
    }

    /**
     * Cleanup old stats records based on retention configuration.
     * This runs during the flush job and deletes records older than retentionDays.
     */
    private void cleanupOldRecords() {
        // All three tables are pruned with one threshold: with retentionDays 30 it is now minus
        // 2,592,000,000 ms. Any exception is logged and swallowed, so a failed cleanup never makes
        // flushStats throw.
        try {
            int retentionDays = ConstantValues.remoteRepoStatsRetentionDays.getInt();
            long thresholdTime = Instant.now().minus(retentionDays, ChronoUnit.DAYS).toEpochMilli();
            hourlyDao.deleteByThresholdTime(thresholdTime);
            dailyDao.deleteByThresholdTime(thresholdTime);
            statusDao.deleteByThresholdTime(thresholdTime);
            log.debug("Cleaned up remote repo stats older than {} days", retentionDays);
        } catch (Exception e) {
            log.warn("Failed to cleanup old remote repo stats records", e);
        }
    }

    private void setupCollectionJob() {
        // The cron expression is read only here, at construction, so later changes to the setting
        // do not reschedule the task.
        String cronExpression = ConstantValues.remoteRepoStatsCollectionCron.getString();
        log.info("Scheduling remote repo stats collection job with cron expression: {}", cronExpression);
        Task task = TaskUtils.createCronTask(RemoteRepoStatsCollectionJob.class, cronExpression);
        taskService.startTask(task, false);
    }

    /**
     * Truncates to the start of the UTC hour, for example 10:47:12.345 UTC becomes 10:00:00.000
     * UTC in epoch milliseconds.
     */
    static long computeHourBucket(Instant instant) {
        return ZonedDateTime.ofInstant(instant, ZoneOffset.UTC)
                .truncatedTo(ChronoUnit.HOURS)
                .toInstant()
                .toEpochMilli();
    }

    // =====================
    // Query related methods
    // =====================

    static long computeDayBucket(long epochMillis) {
        // Truncates to UTC midnight. It serves both to map hour buckets to day buckets at flush
        // time and to align query bounds with daily rows.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC)
                .truncatedTo(ChronoUnit.DAYS)
                .toInstant()
                .toEpochMilli();
    }

    @Override
    public RemoteRepoStatsQueryResult queryStats(RemoteRepoStatsRequest request) {
        // Both bounds must be strings Instant.parse accepts, such as ISO-8601 instants ending in
        // Z, or a DateTimeParseException propagates. Each is truncated to UTC midnight so it lines
        // up with daily updateTime values.
        long startMs = computeDayBucket(Instant.parse(request.startDate()).toEpochMilli());
        long endMs = computeDayBucket(Instant.parse(request.endDate()).toEpochMilli());

        // Null filter lists are replaced with empty lists before reaching the DAOs.
        List<String> repoKeys = request.repoKeys() != null ? request.repoKeys() : List.of();
        List<String> packageTypes = request.packageTypes() != null ? request.packageTypes() : List.of();

        // Fetch and aggregate daily stats by repository
        Map<String, RepoAggregation> repoMap = fetchAndAggregateDailyStats(startMs, endMs, repoKeys, packageTypes);

        // Fetch status code details for each repository
        Map<String, Map<Integer, Long>> repoStatusMap = new HashMap<>();
        // Fetch status code details per day per repository (for daily breakdown)
        Map<String, Map<String, Map<Integer, Long>>> repoDateStatusMap = new HashMap<>();
        // Both maps are filled in place: one per repository across the whole range, one per
        // repository and per date.
        fetchAndAggregateStatusData(startMs, endMs, repoKeys, packageTypes, repoStatusMap, repoDateStatusMap);

        // Compile status code pattern if provided
        StatusPatternMatcher statusMatcher = null;
        // A null or blank pattern means no status filtering.
        if (request.statusPattern() != null && !request.statusPattern().isBlank()) {
            statusMatcher = StatusPatternMatcher.compile(request.statusPattern());
        }

        // Apply filters
        List<Map.Entry<String, RepoAggregation>> filtered = applyFilters(
                repoMap, repoStatusMap, request, statusMatcher);

        // Sort
        sortEntries(filtered, request);

        // Compute total before pagination
        long total = filtered.size();

        // Compute global stats before pagination
        RemoteRepoStatsQueryResult.GlobalStats globalStats = buildGlobalStats(filtered, repoStatusMap);

        // Pagination
        List<Map.Entry<String, RepoAggregation>> page = paginate(filtered, request);

        // Build repo results
        List<RemoteRepoStatsQueryResult.RepoResult> repos = page.stream()
                .map(e -> buildRepoResult(e.getKey(), e.getValue(), request,
                        repoStatusMap.getOrDefault(e.getKey(), Map.of()),
                        repoDateStatusMap.getOrDefault(e.getKey(), Map.of())))
                .toList();

        // The dates are echoed as given in the request, not as the truncated bounds.
        return new RemoteRepoStatsQueryResult(
                request.startDate(), request.endDate(),
                request.offset(), request.limit(), total,
                globalStats, repos);
    }

    /**
     * Rows for one repository under different HTTP methods or package types fold into a single
     * aggregation. The LinkedHashMap keeps first-seen order, which remains the tiebreak after the
     * stable List.sort in sortEntries.
     */
    private Map<String, RepoAggregation> fetchAndAggregateDailyStats(long startMs, long endMs,
                                                                      List<String> repoKeys,
                                                                      List<String> packageTypes) {
        List<RemoteRepoStatsEntity> dailyRows = dailyDao.getByTimeRange(
                startMs, endMs, repoKeys, packageTypes);

        Map<String, RepoAggregation> repoMap = new LinkedHashMap<>();
        for (RemoteRepoStatsEntity row : dailyRows) {
            RepoAggregation agg = repoMap.computeIfAbsent(row.repositoryKey(),
                    k -> new RepoAggregation(row.repositoryKey(), row.repoPackageType()));
            agg.updatePackageTypeIfEmpty(row.repoPackageType());
            agg.addDaily(row);
        }
        return repoMap;
    }

    private void fetchAndAggregateStatusData(long startMs, long endMs,
                                              List<String> repoKeys,
                                              List<String> packageTypes,
                                              Map<String, Map<Integer, Long>> repoStatusMap,
                                              Map<String, Map<String, Map<Integer, Long>>> repoDateStatusMap) {
        List<RemoteRepoStatsStatusEntity> statusRows = statusDao.getByTimeRangeAndAggregationType(
                startMs, endMs, AGGREGATION_DAILY, repoKeys, packageTypes);

        // Each row adds into the repository total and into a per-date map keyed by the ISO
        // yyyy-MM-dd UTC date, built the same way as in RepoAggregation.addDaily, so
        // buildRepoResult can match daily buckets to status counts.
        for (RemoteRepoStatsStatusEntity row : statusRows) {
            // Aggregate across all dates for global view
            repoStatusMap.computeIfAbsent(row.repositoryKey(), k -> new HashMap<>())
                    .merge(row.statusCode(), row.requestCount(), Long::sum);
            // Aggregate per date for daily breakdown
            String dateKey = java.time.LocalDate.ofInstant(
                    Instant.ofEpochMilli(row.updateTime()), ZoneOffset.UTC).toString();
            repoDateStatusMap.computeIfAbsent(row.repositoryKey(), k -> new HashMap<>())
                    .computeIfAbsent(dateKey, k -> new HashMap<>())
                    .merge(row.statusCode(), row.requestCount(), Long::sum);
        }
    }

    /**
     * minErrorRate is compared as a fraction: 6 failed out of 100 requests gives 0.06, which
     * passes 0.05. With a status pattern, a repository is kept only if at least one status code in
     * its daily status rows matches, so repositories without status rows are dropped.
     */
    private List<Map.Entry<String, RepoAggregation>> applyFilters(
            Map<String, RepoAggregation> repoMap,
            Map<String, Map<Integer, Long>> repoStatusMap,
            RemoteRepoStatsRequest request,
            StatusPatternMatcher statusMatcher) {

        return repoMap.entrySet().stream()
                .filter(e -> {
                    if (request.minErrorRate() == null) return true;
                    return e.getValue().computeErrorRate() >= request.minErrorRate();
                })
                .filter(e -> {
                    if (statusMatcher == null) return true;
                    Map<Integer, Long> statuses = repoStatusMap.getOrDefault(e.getKey(), Map.of());
                    return statuses.keySet().stream().anyMatch(statusMatcher::matches);
                })
                .collect(Collectors.toList());
    }

    /**
     * sortBy must be non-null, because a switch on a null String throws NullPointerException. Only
     * "desc", in any case, reverses the order; any other value, including null, sorts ascending.
     */
    private void sortEntries(List<Map.Entry<String, RepoAggregation>> entries,
                              RemoteRepoStatsRequest request) {
        Comparator<Map.Entry<String, RepoAggregation>> comparator = getComparator(request.sortBy());
        if ("desc".equalsIgnoreCase(request.order())) {
            comparator = comparator.reversed();
        }
        entries.sort(comparator);
    }

    private List<Map.Entry<String, RepoAggregation>> paginate(
            List<Map.Entry<String, RepoAggregation>> entries,
            RemoteRepoStatsRequest request) {
        // Negative values are clamped to zero and both indexes to the list size: with 25 entries,
        // offset 20 and limit 10 give subList(20, 25), and offset 30 gives an empty page. The
        // result is a view of the filtered list.
        int offset = Math.max(request.offset(), 0);
        int limit = Math.max(request.limit(), 0);
        int fromIndex = Math.min(offset, entries.size());
        int toIndex = Math.min(fromIndex + limit, entries.size());
        return entries.subList(fromIndex, toIndex);
    }

    private RemoteRepoStatsQueryResult.GlobalStats buildGlobalStats(
            List<Map.Entry<String, RepoAggregation>> entries,
            Map<String, Map<Integer, Long>> repoStatusMap) {

        // Successful counts 2xx plus 3xx and failed counts 4xx plus 5xx. Requests with other codes
        // add to totalReqs but to neither count, so the two need not sum to the total.
        long totalReqs = 0, totalRespTime = 0, totalTtfb = 0, totalSize = 0;
        long successful = 0, failed = 0;
        Map<Integer, Long> globalByStatus = new TreeMap<>();
        Map<String, Long> globalByGroup = new TreeMap<>();

        for (Map.Entry<String, RepoAggregation> entry : entries) {
            RepoAggregation agg = entry.getValue();
            totalReqs += agg.totalRequests;
            totalRespTime += agg.totalResponseTimeMs;
            totalTtfb += agg.ttfbWeightedSum;
            totalSize += agg.totalResponseSize;
            successful += agg.status2xx + agg.status3xx;
            failed += agg.status4xx + agg.status5xx;

            // Aggregate global status
            Map<Integer, Long> statuses = repoStatusMap.getOrDefault(entry.getKey(), Map.of());
            for (Map.Entry<Integer, Long> s : statuses.entrySet()) {
                globalByStatus.merge(s.getKey(), s.getValue(), Long::sum);
                // Integer division groups codes by class, for example 404 becomes "4xx"; the
                // TreeMap keeps group names in string order.
                String group = (s.getKey() / 100) + "xx";
                globalByGroup.merge(group, s.getValue(), Long::sum);
            }
        }

        // The error rate is rounded to four decimals below, so 7 failures in 300 requests gives
        // 0.023333, then 0.0233. The TTFB average divides the weighted sum, so repositories weigh
        // by request count.
        double errorRate = totalReqs > 0 ? (double) failed / totalReqs : 0.0;
        long avgRespTime = totalReqs > 0 ? totalRespTime / totalReqs : 0;
        long avgTtfb = totalReqs > 0 ? totalTtfb / totalReqs : 0;

        return new RemoteRepoStatsQueryResult.GlobalStats(
                totalReqs, successful, failed,
                Math.round(errorRate * 10000.0) / 10000.0,
                avgRespTime, avgTtfb, totalSize,
                entries.size(), globalByStatus, globalByGroup);
    }

    private RemoteRepoStatsQueryResult.RepoResult buildRepoResult(
            String repoKey, RepoAggregation agg,
            RemoteRepoStatsRequest request,
            Map<Integer, Long> statusMap,
            Map<String, Map<Integer, Long>> dateStatusMap) {

        // Uses the same formulas as the global stats, but for a single repository. The transfer
        // rate comes from total bytes and total time across the range, not from an average of
        // stored per-row rates.
        double errorRate = agg.totalRequests > 0
                ? (double) (agg.status4xx + agg.status5xx) / agg.totalRequests : 0.0;
        long avgRespTime = agg.totalRequests > 0 ? agg.totalResponseTimeMs / agg.totalRequests : 0;
        long avgTtfb = agg.totalRequests > 0 ? agg.ttfbWeightedSum / agg.totalRequests : 0;
        long avgTransferRate = agg.totalResponseTimeMs > 0
                ? (agg.totalResponseSize * 1000L) / agg.totalResponseTimeMs : 0;

        Map<Integer, Long> byStatus = null;
        Map<String, Long> byStatusGroup = null;
        // When not requested or when the repository has no status rows, both breakdown fields stay
        // null rather than empty maps.
        if (request.includeStatusBreakdown() && !statusMap.isEmpty()) {
            byStatus = new TreeMap<>(statusMap);
            byStatusGroup = new TreeMap<>();
            for (Map.Entry<Integer, Long> s : statusMap.entrySet()) {
                String group = (s.getKey() / 100) + "xx";
                byStatusGroup.merge(group, s.getValue(), Long::sum);
            }
        }

        List<RemoteRepoStatsQueryResult.DayResult> daily = null;
        // Sorting by the ISO date string gives chronological order. Each day's status counts are
        // looked up by the same string key.
        if (request.includeDailyBreakdown() && !agg.dailyBuckets.isEmpty()) {
            daily = agg.dailyBuckets.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(e -> buildDayResult(e.getKey(), e.getValue(),
                            request.includeStatusBreakdown(),
                            dateStatusMap.getOrDefault(e.getKey(), Map.of())))
                    .collect(Collectors.toList());
        }

        return new RemoteRepoStatsQueryResult.RepoResult(
                repoKey, agg.packageType,
                agg.totalRequests, agg.status2xx + agg.status3xx,
                agg.status4xx + agg.status5xx,
                Math.round(errorRate * 10000.0) / 10000.0,
                avgRespTime, avgTtfb, agg.totalResponseSize, avgTransferRate,
                byStatus, byStatusGroup, daily);
    }

    /**
     * Per-day averages use integer division, for example 4 requests taking 1000 ms in total give
     * 250. With no requests, the averages are 0.
     */
    private RemoteRepoStatsQueryResult.DayResult buildDayResult(
            String dateKey, DayBucket db,
            boolean includeStatus,
            Map<Integer, Long> dayStatuses) {
        long dayReqs = db.totalRequests;
        Map<Integer, Long> dayByStatus = null;
        Map<String, Long> dayByGroup = null;
        if (includeStatus && !dayStatuses.isEmpty()) {
            dayByStatus = new TreeMap<>(dayStatuses);
            dayByGroup = new TreeMap<>();
            for (Map.Entry<Integer, Long> s : dayStatuses.entrySet()) {
                dayByGroup.merge(((s.getKey() / 100) + "xx"), s.getValue(), Long::sum);
            }
        }
        return new RemoteRepoStatsQueryResult.DayResult(
                dateKey, dayReqs,
                dayReqs > 0 ? db.totalResponseTimeMs / dayReqs : 0,
                dayReqs > 0 ? db.ttfbWeightedSum / dayReqs : 0,
                db.totalResponseSize, dayByStatus, dayByGroup);
    }

    /**
     * Any sortBy value not listed, such as "totalRequests", falls back to sorting by request
     * count. The averages are computed with the same truncating division used in the results.
     */
    private Comparator<Map.Entry<String, RepoAggregation>> getComparator(String sortBy) {
        return switch (sortBy) {
            case "errorRate" -> Comparator.comparingDouble(e -> e.getValue().computeErrorRate());
            case "avgResponseTime" -> Comparator.comparingLong(e ->
                    e.getValue().totalRequests > 0 ? e.getValue().totalResponseTimeMs / e.getValue().totalRequests : 0);
            case "avgTtfb" -> Comparator.comparingLong(e ->
                    e.getValue().totalRequests > 0 ? e.getValue().ttfbWeightedSum / e.getValue().totalRequests : 0);
            case "totalResponseSize" -> Comparator.comparingLong(e -> e.getValue().totalResponseSize);
            default -> Comparator.comparingLong(e -> e.getValue().totalRequests);
        };
    }

    // =====================
    // Inner classes
    // =====================

    /**
     * Key to identify unique stats grouping in memory.
     */
    record AccumulatorKey(String repositoryKey, String repoPackageType, String httpMethod, long hourBucket) {
    }

    /**
     * In-memory thread-safe accumulator for stats metrics.
     */
    static class StatsAccumulator {
        final AtomicLong totalRequestCount = new AtomicLong();
        final AtomicLong totalResponseTimeMs = new AtomicLong();
        /**
         * Holds the largest single response time since the last flush, kept by updateMax rather
         * than summed.
         */
        final AtomicLong maxResponseTimeMs = new AtomicLong();
        final AtomicLong ttfbSum = new AtomicLong();
        final AtomicLong totalResponseSize = new AtomicLong();
        final AtomicLong status2xxCount = new AtomicLong();
        final AtomicLong status3xxCount = new AtomicLong();
        final AtomicLong status4xxCount = new AtomicLong();
        final AtomicLong status5xxCount = new AtomicLong();
        /**
         * Counts each exact status code, and becomes the source of the per-status rows at flush.
         */
        final ConcurrentHashMap<Integer, AtomicLong> statusDetails = new ConcurrentHashMap<>();

        /**
         * The counters are updated one by one, not as a unit, which is acceptable because flush
         * reads an accumulator only after removing it under the write lock, when every record call
         * on it has returned.
         */
        void record(int statusCode, long responseTimeMs, long ttfbMs, long responseSize) {
            totalRequestCount.incrementAndGet();
            totalResponseTimeMs.addAndGet(responseTimeMs);
            updateMax(maxResponseTimeMs, responseTimeMs);
            ttfbSum.addAndGet(ttfbMs);
            totalResponseSize.addAndGet(responseSize);

            incrementStatusBucket(statusCode);
            statusDetails.computeIfAbsent(statusCode, k -> new AtomicLong()).incrementAndGet();
        }

        /**
         * Codes outside 200–599, such as 0 or 101, match no branch; they still count toward the
         * total and toward statusDetails.
         */
        private void incrementStatusBucket(int statusCode) {
            if (statusCode >= 200 && statusCode < 300) {
                status2xxCount.incrementAndGet();
            } else if (statusCode >= 300 && statusCode < 400) {
                status3xxCount.incrementAndGet();
            } else if (statusCode >= 400 && statusCode < 500) {
                status4xxCount.incrementAndGet();
            } else if (statusCode >= 500 && statusCode < 600) {
                status5xxCount.incrementAndGet();
            }
        }

        /**
         * Compare-and-set loop: if another thread changes the value between get and compareAndSet,
         * the set fails and the loop rereads. For example, with current 120 and value 150 the set
         * normally succeeds, but if another thread stored 200 first, the reread sees 200 and the
         * loop stops because 150 ≤ 200.
         */
        private static void updateMax(AtomicLong max, long value) {
            long current;
            do {
                current = max.get();
                if (value <= current) break;
            } while (!max.compareAndSet(current, value));
        }
    }

    /**
     * Per-repository aggregation holder for query results.
     */
    private static class RepoAggregation {
        /**
         * Mutable and unsynchronized; it is built and read within a single queryStats call.
         */
        final String repoKey;
        String packageType;
        long totalRequests;
        long totalResponseTimeMs;
        long ttfbWeightedSum; // SUM(ttfb_avg * request_count) for weighted average
        long totalResponseSize;
        long status2xx, status3xx, status4xx, status5xx;
        final Map<String, DayBucket> dailyBuckets = new TreeMap<>();

        RepoAggregation(String repoKey, String packageType) {
            this.repoKey = repoKey;
            this.packageType = packageType;
        }

        /**
         * The package type comes from the first row, and is replaced only if that one was empty
         * and a later row has a value.
         */
        void updatePackageTypeIfEmpty(String candidate) {
            if (StringUtils.isEmpty(this.packageType) && !StringUtils.isEmpty(candidate)) {
                this.packageType = candidate;
            }
        }

        void addDaily(RemoteRepoStatsEntity row) {
            totalRequests += row.totalRequestCount();
            totalResponseTimeMs += row.totalResponseTimeMs();
            // Multiplying each row's average by its request count turns it back into a sum, so
            // rows weigh by size: (avg 100, 10 requests) and (avg 40, 90 requests) give 1000 +
            // 3600 = 4600, that is 46 over 100 requests, rather than a plain mean of 70.
            ttfbWeightedSum += row.ttfbAvg() * row.totalRequestCount();
            totalResponseSize += row.totalResponseSize();
            status2xx += row.status2xxCount();
            status3xx += row.status3xxCount();
            status4xx += row.status4xxCount();
            status5xx += row.status5xxCount();

            // The date key is the ISO yyyy-MM-dd form of the row's UTC day, matching the keys
            // built in fetchAndAggregateStatusData.
            String dateKey = java.time.LocalDate.ofInstant(
                    Instant.ofEpochMilli(row.updateTime()), ZoneOffset.UTC).toString();
            DayBucket bucket = dailyBuckets.computeIfAbsent(dateKey, k -> new DayBucket());
            bucket.totalRequests += row.totalRequestCount();
            bucket.totalResponseTimeMs += row.totalResponseTimeMs();
            bucket.ttfbWeightedSum += row.ttfbAvg() * row.totalRequestCount();
            bucket.totalResponseSize += row.totalResponseSize();
        }

        /**
         * Returns a fraction between 0 and 1, not a percentage; with no requests it returns 0.
         */
        double computeErrorRate() {
            return totalRequests > 0 ? (double) (status4xx + status5xx) / totalRequests : 0.0;
        }
    }

    /**
     * Holds the per-day sums for the daily breakdown. Status counts per day come from the separate
     * status map instead.
     */
    private static class DayBucket {
        long totalRequests;
        long totalResponseTimeMs;
        long ttfbWeightedSum;
        long totalResponseSize;
    }
}
