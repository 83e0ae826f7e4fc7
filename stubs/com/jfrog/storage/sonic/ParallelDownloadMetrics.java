// Stand-in for the outside parallel download library: the members this program calls.
package com.jfrog.storage.sonic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Counters of a parallel downloader: downloads running, succeeded and failed, bytes downloaded, parts by
 * status, part retries and non-retryable part failures by reason (HTTP status or "IOException"), and whether
 * new downloads are refused because the limit is reached.
 */
public class ParallelDownloadMetrics {

    public static final String PART_COMPLETED_KEY = "206";

    private final ThreadPoolExecutor executor;
    private final BooleanSupplier suspensionSupplier;
    private final AtomicInteger activeDownloads = new AtomicInteger();
    private final AtomicLong successCount = new AtomicLong();
    private final AtomicLong failedCount = new AtomicLong();
    private final AtomicLong totalBytes = new AtomicLong();
    private final Map<String, AtomicLong> partsByStatus = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> partRetriesByReason = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> partNonRetryableByReason = new ConcurrentHashMap<>();

    ParallelDownloadMetrics(ThreadPoolExecutor executor, BooleanSupplier suspensionSupplier) {
        this.executor = executor;
        this.suspensionSupplier = suspensionSupplier;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public BooleanSupplier getSuspensionSupplier() {
        return suspensionSupplier;
    }

    public int getActiveDownloads() {
        return activeDownloads.get();
    }

    public long getSuccessCount() {
        return successCount.get();
    }

    public long getFailedCount() {
        return failedCount.get();
    }

    public long getTotalBytes() {
        return totalBytes.get();
    }

    public long getPartsForStatus(String status) {
        return counter(partsByStatus, status).get();
    }

    public long getPartRetriesForReason(String reason) {
        return counter(partRetriesByReason, reason).get();
    }

    public long getPartNonRetryableFailuresForReason(String reason) {
        return counter(partNonRetryableByReason, reason).get();
    }

    AtomicInteger activeDownloads() {
        return activeDownloads;
    }

    void downloadSucceeded(long bytes) {
        successCount.incrementAndGet();
        totalBytes.addAndGet(bytes);
    }

    void downloadFailed() {
        failedCount.incrementAndGet();
    }

    void partStatus(String status) {
        counter(partsByStatus, status).incrementAndGet();
    }

    void partRetried(String reason) {
        counter(partRetriesByReason, reason).incrementAndGet();
    }

    void partFailed(String reason) {
        counter(partNonRetryableByReason, reason).incrementAndGet();
    }

    private static AtomicLong counter(Map<String, AtomicLong> counters, String key) {
        return counters.computeIfAbsent(key, k -> new AtomicLong());
    }
}
