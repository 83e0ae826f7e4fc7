package org.talleto.traffic.stats;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.storage.db.traffic.stats.dao.AbstractRepoTrafficStatsDao;
import org.talleto.storage.db.traffic.stats.dao.RepoTrafficDailyDao;
import org.talleto.storage.db.traffic.stats.dao.RepoTrafficHourlyDao;
import org.talleto.storage.db.traffic.stats.entity.RepoTrafficStatsEntity;
import org.talleto.traffic.TrafficEntry;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link RepoTrafficStatsService} that accumulates traffic stats in memory
 * (ConcurrentHashMap) and flushes periodically to the hourly and daily SQL tables
 * via a Quartz collection job.
 */
@Slf4j
@Component
public class RepoTrafficStatsServiceImpl implements RepoTrafficStatsService
{
    private final TaskService taskService;
    private final RepoTrafficHourlyDao hourlyDao;
    private final RepoTrafficDailyDao dailyDao;

    /**
     * In-memory accumulator map. Key = AccumulatorKey, Value = accumulated counters + types.
     * When a key already exists, counters are atomically added. When new, a new entry is created
     * with type fields set from the first observed entry.
     */
    private final ConcurrentHashMap<AccumulatorKey, TrafficAccumulator> accumulatorMap = new ConcurrentHashMap<>();

    /**
     * Tracks the current accumulator map size to avoid repeated ConcurrentHashMap.size() calls
     * on the hot path. Reset by flushStats() when entries are drained.
     */
    private final AtomicInteger accumulatorCount = new AtomicInteger(0);

    /**
     * Lock to coordinate recording and flushes. Read lock for recording, write lock for the flush swap.
     */
    private final ReentrantReadWriteLock flushLock = new ReentrantReadWriteLock();

    public RepoTrafficStatsServiceImpl(TaskService taskService,
                                       RepoTrafficHourlyDao hourlyDao,
                                       RepoTrafficDailyDao dailyDao)
    {
        this.taskService = taskService;
        this.hourlyDao = hourlyDao;
        this.dailyDao = dailyDao;
        // Scheduling happens in the constructor, so creating this bean is what registers the
        // collection job.
        setupCollectionJob();
    }

    @Override
    public void recordTrafficEntry(TrafficEntry entry)
    {
        // Entries without a repo type are dropped before any lock is taken or any map slot is
        // used.
        if (entry.getRepoType() == null) {
            log.debug("Skipping traffic entry with null repo type for repo={}", entry.getRepoKey());
            return;
        }

        // The read lock lets many recorders run at once but excludes the flush swap. No increment
        // can land in an accumulator after it has been copied into the snapshot and cleared.
        flushLock.readLock().lock();
        try {
            // The bucket comes from the recording time, not from the entry. For example, 10:47:13
            // UTC falls into the 10:00:00.000 UTC bucket.
            long hourBucket = computeHourBucket(Instant.now());
            // A null redirect target is keyed as DIRECT, so both land in one accumulator and one
            // row.
            String redirectTarget = entry.getRedirectTarget() != null ?
                    entry.getRedirectTarget().name() : TrafficEntry.TrafficTarget.DIRECT.name();
            AccumulatorKey key = new AccumulatorKey(
                    hourBucket,
                    entry.getAction().name(),
                    entry.getActor().name(),
                    redirectTarget,
                    entry.getOriginRepoKey(),
                    entry.getRepoKey()
            );

            TrafficAccumulator accumulator = getOrCreateAccumulator(key);
            if (accumulator == null) {
                return; // cap exceeded
            }

            accumulator.record(
                    entry.getOriginRepoType(),
                    entry.getOriginPackageType(),
                    entry.getRepoType(),
                    entry.getPackageType(),
                    entry.getTransferredSize()
            );
        } finally {
            flushLock.readLock().unlock();
        }
    }

    /**
     * Gets or creates a TrafficAccumulator for the given key, using a size counter (AtomicInteger)
     * to avoid repeated ConcurrentHashMap.size() calls on the hot write path.
     *
     * @return the accumulator, or null if the map is at capacity and the key is not already present
     */
    private TrafficAccumulator getOrCreateAccumulator(AccumulatorKey key)
    {
        TrafficAccumulator accumulator = accumulatorMap.get(key);
        if (accumulator != null) {
            return accumulator;
        }

        int maxSize = ConstantValues.repoTrafficStatsMaxAccumulatorSize.getInt();
        // This is a cheap pre-check. At the cap, existing keys keep counting, but new keys are
        // dropped until the next flush resets the count.
        if (accumulatorCount.get() >= maxSize) {
            log.debug("Accumulator map at capacity ({}), dropping entry for repo={}", maxSize, key.repoKey);
            return null;
        }

        // Atomically reserve a slot before inserting to avoid exceeding the cap under concurrency.
        // getAndIncrement returns the old value; a caller that gets a value >= maxSize
        // undoes its reservation.
        int slot = accumulatorCount.getAndIncrement();
        if (slot >= maxSize) {
            accumulatorCount.decrementAndGet();
            return null;
        }

        TrafficAccumulator created = new TrafficAccumulator();
        TrafficAccumulator existing = accumulatorMap.putIfAbsent(key, created);
        if (existing != null) {
            // Another thread won the race — use their accumulator, undo our reservation
            accumulatorCount.decrementAndGet();
            return existing;
        }
        return created;
    }

    @Override
    public void flushStats()
    {
        // Use write lock — no concurrent recordTrafficEntry() calls happen during the swap
        flushLock.writeLock().lock();
        Map<AccumulatorKey, TrafficAccumulator> snapshot;
        try {
            // Copying and clearing under the write lock gives a consistent snapshot. Database
            // writes run after the unlock, so recording is not blocked by slow storage.
            snapshot = new HashMap<>(accumulatorMap);
            accumulatorMap.clear();
            // The counter is reset together with the clear so the cap applies to the fresh map.
            accumulatorCount.set(0);
        } finally {
            flushLock.writeLock().unlock();
        }

        if (snapshot.isEmpty()) {
            log.debug("No repo traffic stats to flush");
        } else {
            int maxRetries = ConstantValues.repoTrafficStatsMaxRetries.getInt();
            log.debug("Flushing repo traffic stats for {} keys", snapshot.size());

            for (Map.Entry<AccumulatorKey, TrafficAccumulator> entry : snapshot.entrySet()) {
                AccumulatorKey key = entry.getKey();
                TrafficAccumulator acc = entry.getValue();

                // retryCount counts failed hourly writes. With a maximum of 3, an entry gets three
                // attempts and is dropped on the fourth flush. A maximum of 0 drops every entry
                // unwritten.
                if (acc.retryCount.get() >= maxRetries) {
                    log.error("Dropping repo traffic stats entry after {} retries for originRepo={},repo={}, bucket={}",
                            acc.retryCount.get(), key.originRepoKey, key.repoKey, key.hourBucket);
                    continue;
                }

                // The daily row is written only after the hourly one succeeds. An hourly failure
                // re-queues the accumulator, so neither table gets these counters this cycle.
                if (!flushToDao(hourlyDao, key, acc, key.hourBucket, "hourly")) {
                    requeueFailedEntry(key, acc);
                    continue;
                }

                // Different hour buckets of the same UTC day map to one day bucket, so their
                // counters merge into a single daily row.
                long dayBucket = computeDayBucket(key.hourBucket);
                flushToDao(dailyDao, key, acc, dayBucket, "daily");
            }
        }

        // Cleanup runs on every flush, even when there was nothing to write.
        cleanupOldRecords();

        log.debug("Repo traffic stats flush completed for {} entries", snapshot.size());
    }

    /**
     * Flush a single accumulator to the given DAO.
     *
     * @return true on success, false on failure
     */
    private boolean flushToDao(AbstractRepoTrafficStatsDao dao, AccumulatorKey key,
                                TrafficAccumulator acc, long bucket, String granularity)
    {
        try {
            RepoTrafficStatsEntity entity = buildStatsEntity(key, acc, bucket);
            dao.additiveMerge(entity);
            return true;
        } catch (Exception e) {
            log.warn("Failed to flush {} repo traffic stats for originRepo={}, repo={}, bucket={}",
                    granularity, key.originRepoKey, key.repoKey, bucket, e);
            return false;
        }
    }

    /**
     * Re-queue a failed accumulator entry back into the map for retry on the next flush cycle.
     * Uses putIfAbsent to avoid overwriting entries that recordTrafficEntry() created between
     * the snapshot clear and this re-queue.
     */
    private void requeueFailedEntry(AccumulatorKey key, TrafficAccumulator failedAcc)
    {
        failedAcc.retryCount.incrementAndGet();
        TrafficAccumulator existing = accumulatorMap.putIfAbsent(key, failedAcc);
        if (existing == null) {
            // Re-queued entries are counted so the next snapshot's reset stays consistent. They
            // are not checked against the cap.
            accumulatorCount.incrementAndGet();
        } else {
            // A new entry was created while we were flushing — merge the failed counters into it
            existing.requestCount.addAndGet(failedAcc.requestCount.get());
            existing.totalTransferredSize.addAndGet(failedAcc.totalTransferredSize.get());
            // The larger retry count is kept so merging with a fresh entry does not reset the
            // failure history.
            existing.retryCount.set(Math.max(existing.retryCount.get(), failedAcc.retryCount.get()));
            existing.copyTypesFromWhenMissing(failedAcc);
        }
    }

    private RepoTrafficStatsEntity buildStatsEntity(AccumulatorKey key, TrafficAccumulator acc, long bucket)
    {
        return RepoTrafficStatsEntity.builder()
                .updateTime(bucket)
                .action(key.action)
                .actor(key.actor)
                .redirectTarget(key.redirectTarget)
                .originRepoKey(key.originRepoKey)
                .originRepoType(acc.originRepoType)
                .originPackageType(acc.originPackageType)
                .repoKey(key.repoKey)
                .repoType(acc.repoType)
                .packageType(acc.packageType)
                .requestCount(acc.requestCount.get())
                .totalTransferredSize(acc.totalTransferredSize.get())
                .build();
    }

    /**
     * Delete old records from hourly and daily tables based on configured retention periods.
     */
    private void cleanupOldRecords()
    {
        // A cleanup failure is logged and swallowed, so it does not affect the rows already merged
        // in this flush.
        try {
            // Hourly cleanup
            int hourlyRetentionDays = ConstantValues.repoTrafficStatsHourlyRetentionDays.getInt();
            // The threshold is relative to now, not aligned to a bucket. With 7 days at 10:30, the
            // cut point is 10:30 seven days earlier.
            long hourlyThreshold = Instant.now()
                    .minus(hourlyRetentionDays, java.time.temporal.ChronoUnit.DAYS)
                    .toEpochMilli();
            hourlyDao.deleteByThresholdTime(hourlyThreshold);

            // Daily cleanup
            int dailyRetentionDays = ConstantValues.repoTrafficStatsDailyRetentionDays.getInt();
            long dailyThreshold = Instant.now()
                    .minus(dailyRetentionDays, java.time.temporal.ChronoUnit.DAYS)
                    .toEpochMilli();
            dailyDao.deleteByThresholdTime(dailyThreshold);

            log.debug("Cleaned up repo traffic stats: hourly older than {} days, daily older than {} days",
                    hourlyRetentionDays, dailyRetentionDays);
        } catch (Exception e) {
            log.warn("Failed to cleanup old repo traffic stats records", e);
        }
    }

    private void setupCollectionJob()
    {
        String cronExpression = ConstantValues.repoTrafficStatsCollectionCron.getString();
        log.info("Scheduling repo traffic stats collection job with cron expression: {}", cronExpression);
        Task task = TaskUtils.createCronTask(RepoTrafficStatsCollectionJob.class, cronExpression);
        taskService.startTask(task, false);
    }

    /**
     * Compute the hour-aligned bucket timestamp (epoch millis) for the given instant.
     */
    static long computeHourBucket(Instant instant)
    {
        // Truncation is done in UTC so buckets do not depend on the server time zone.
        return ZonedDateTime.ofInstant(instant, ZoneOffset.UTC)
                .truncatedTo(ChronoUnit.HOURS)
                .toInstant()
                .toEpochMilli();
    }

    /**
     * Compute the day-aligned bucket timestamp (epoch millis) for the given hour bucket.
     */
    static long computeDayBucket(long epochMillis)
    {
        // Example: an hour bucket of 90,000,000 (01:00 UTC on day 1) becomes 86,400,000 (00:00 UTC
        // the same day).
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC)
                .truncatedTo(ChronoUnit.DAYS)
                .toInstant()
                .toEpochMilli();
    }

    /**
     * Composite key for the in-memory accumulator map (without metadata/types).
     */
    record AccumulatorKey(
            long hourBucket,
            String action,
            String actor,
            String redirectTarget,
            String originRepoKey,
            String repoKey
    )
    {
    }

    /**
     * Accumulated counters for a key, with type fields set from the first observed entry.
     * Uses volatile type fields for safe reads when building entities without external synchronization.
     */
    static class TrafficAccumulator
    {
        /**
         * The fields are volatile so the flush thread reads them without a lock. The four fields
         * are written one by one, not as a unit.
         */
        volatile String originRepoType;
        volatile String originPackageType;
        volatile String repoType;
        volatile String packageType;

        final AtomicLong requestCount = new AtomicLong();
        final AtomicLong totalTransferredSize = new AtomicLong();
        final AtomicInteger retryCount = new AtomicInteger();

        void record(String originRepoType, String originPackageType,
                    String repoType, String packageType,
                    long transferredSize)
        {
            // Set types from first observed entry
            if (this.originRepoType == null && originRepoType != null) {
                this.originRepoType = originRepoType;
                this.originPackageType = originPackageType;
            }
            if (this.repoType == null && repoType != null) {
                this.repoType = repoType;
                this.packageType = packageType;
            }
            requestCount.incrementAndGet();
            totalTransferredSize.addAndGet(transferredSize);
        }

        /**
         * Copy type fields from the given accumulator if this one doesn't have them yet.
         * Used when a failed flush entry is re-queued and a concurrent entry already exists.
         */
        void copyTypesFromWhenMissing(TrafficAccumulator source)
        {
            if (this.originRepoType == null && source.originRepoType != null) {
                this.originRepoType = source.originRepoType;
                this.originPackageType = source.originPackageType;
            }
            if (this.repoType == null && source.repoType != null) {
                this.repoType = source.repoType;
                this.packageType = source.packageType;
            }
        }
    }
}
