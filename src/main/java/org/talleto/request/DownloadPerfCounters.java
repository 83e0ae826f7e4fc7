package org.talleto.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Timings of one download request: the time spent fetching from remote repositories, the time spent
 * waiting on each outside service, and the artifact size.
 */
public class DownloadPerfCounters {

    private final AtomicLong remoteDownloadTimeMillis = new AtomicLong();
    private final Map<String, AtomicLong> externalWaitTimeMillis = new ConcurrentHashMap<>();
    private volatile long artifactSizeBytes = -1;

    public void addRemoteDownloadTime(long millis) {
        remoteDownloadTimeMillis.addAndGet(millis);
    }

    /**
     * Adds time spent waiting on the named outside service (e.g. "remote").
     */
    public void addExternalWaitTime(String service, long millis) {
        externalWaitTimeMillis.computeIfAbsent(service, key -> new AtomicLong()).addAndGet(millis);
    }

    public void setArtifactSizeBytes(long artifactSizeBytes) {
        this.artifactSizeBytes = artifactSizeBytes;
    }

    @Override
    public String toString() {
        return "remote=" + remoteDownloadTimeMillis.get() + "ms, external=" + externalWaitTimeMillis
                + ", size=" + artifactSizeBytes;
    }
}
