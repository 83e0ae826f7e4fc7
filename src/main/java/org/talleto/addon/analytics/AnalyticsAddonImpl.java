/*
 * Keeps one counter for the server's lifetime and hands that same instance to readers, so
 * increments made here and resets made by readers act on the same live maps. Token creation is
 * only logged, not counted.
 */
package org.talleto.addon.analytics;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

/**
 * Counts successful package uploads and downloads per repository type in memory, for the consumption metrics
 * that read and reset them.
 */
@Slf4j
@Component
public class AnalyticsAddonImpl implements AnalyticsAddon {

    private final PackageUsageCounter counter = new PackageUsageCounter();

    @Override
    public void userCreatedToken(RepoType repoType, String username) {
        log.debug("User '{}' created a {} token", username, repoType);
    }

    @Override
    public void trackSuccessfulPackageUpload(RepoType repoType) {
        count(counter.getSuccessfulPackagesUploads(), repoType);
    }

    @Override
    public void trackSuccessfulPackageDownload(RepoType repoType) {
        count(counter.getSuccessfulPackagesDownloads(), repoType);
    }

    /**
     * A null repository type is not counted. computeIfAbsent on the concurrent map creates each
     * AtomicLong once, so two first uploads of one type meet on a single counter: two npm uploads
     * leave it at 2.
     */
    private static void count(Map<RepoType, AtomicLong> counts, RepoType repoType) {
        if (repoType != null) {
            counts.computeIfAbsent(repoType, type -> new AtomicLong()).incrementAndGet();
        }
    }

    @Override
    public PackageUsageCounter getPackageUsageData() {
        return counter;
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
