// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.ifc;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The record of one garbage collection run: its strategy, times, candidates, what it removed and how many
 * deletions failed. A run with more failures than its threshold ends FAILED.
 */
public class GarbageCollectorInfo {

    private static final Logger log = LoggerFactory.getLogger(GarbageCollectorInfo.class);

    /**
     * The outcome of a run.
     */
    public enum Status {
        RUNNING,
        COMPLETED,
        FAILED
    }

    private final String strategy;
    private final int failCountThreshold;
    private final long gcStartTime;
    private volatile long gcEndTime;
    private volatile Status status = Status.RUNNING;
    private final AtomicLong candidatesForDeletion = new AtomicLong();
    private final AtomicInteger binariesCleaned = new AtomicInteger();
    private final AtomicLong totalSizeCleaned = new AtomicLong();
    private final AtomicInteger failures = new AtomicInteger();

    public GarbageCollectorInfo(String strategy, int failCountThreshold) {
        this.strategy = strategy;
        this.failCountThreshold = failCountThreshold;
        this.gcStartTime = System.currentTimeMillis();
    }

    public String getStrategy() {
        return strategy;
    }

    public long getGcStartTime() {
        return gcStartTime;
    }

    public long getGcEndTime() {
        return gcEndTime;
    }

    public void setGcEndTime(long gcEndTime) {
        this.gcEndTime = gcEndTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setCandidatesForDeletion(int count) {
        candidatesForDeletion.set(count);
    }

    public void addCandidatesForDeletion(int count) {
        candidatesForDeletion.addAndGet(count);
    }

    /**
     * Binaries removed so far; the cleaner adds to it.
     */
    public AtomicInteger getBinariesCleaned() {
        return binariesCleaned;
    }

    /**
     * Bytes removed so far; the cleaner adds to it.
     */
    public AtomicLong getTotalSizeCleaned() {
        return totalSizeCleaned;
    }

    /**
     * Deletions that failed so far; the cleaner adds to it.
     */
    public AtomicInteger getFailures() {
        return failures;
    }

    /**
     * Ends the run: FAILED when the failures passed the threshold, COMPLETED otherwise.
     */
    public void calcStatus() {
        status = failures.get() > failCountThreshold ? Status.FAILED : Status.COMPLETED;
    }

    /**
     * Logs the summary of the run.
     */
    public void printCollectionInfo() {
        printCollectionInfo(-1);
    }

    /**
     * Logs the summary of the run, with the total size of the binaries left when it is known (not negative).
     */
    public void printCollectionInfo(long totalBinariesSize) {
        log.info(generateGcLogReport(totalBinariesSize));
    }

    /**
     * The summary of the run as text; the total size of the binaries left is added when not negative.
     */
    public String generateGcLogReport(long totalBinariesSize) {
        long end = gcEndTime > 0 ? gcEndTime : System.currentTimeMillis();
        StringBuilder report = new StringBuilder()
                .append("Storage garbage collector (").append(strategy).append(") report: ")
                .append("status: ").append(status)
                .append(", candidates for deletion: ").append(candidatesForDeletion.get())
                .append(", binaries removed: ").append(binariesCleaned.get())
                .append(", bytes freed: ").append(totalSizeCleaned.get())
                .append(", failures: ").append(failures.get())
                .append(", duration: ").append(end - gcStartTime).append(" ms");
        if (totalBinariesSize >= 0) {
            report.append(", total binaries size: ").append(totalBinariesSize);
        }
        return report.toString();
    }
}
