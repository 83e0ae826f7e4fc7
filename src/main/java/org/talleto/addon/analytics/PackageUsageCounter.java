package org.talleto.addon.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

import org.talleto.descriptor.repo.RepoType;

/**
 * Package request counters per repository type. The maps are live and thread safe; a reader takes
 * a count with {@code getAndSet(0)} so that each count is reported once.
 */
@Getter
public class PackageUsageCounter {
    private final Map<RepoType, AtomicLong> successfulPackagesDownloads = new ConcurrentHashMap<>();
    private final Map<RepoType, AtomicLong> successfulPackagesUploads = new ConcurrentHashMap<>();
    private final Map<RepoType, AtomicLong> redirectedPackagesDownloads = new ConcurrentHashMap<>();
    private final Map<RepoType, AtomicLong> successfulPackagesHeadRequests = new ConcurrentHashMap<>();
}
