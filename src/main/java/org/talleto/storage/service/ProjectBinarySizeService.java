package org.talleto.storage.service;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.NonNull;

/**
 * The read methods return cached results only. calculateAllProjectsSizes fills the cache, and
 * cleanup prunes entries by calculation time.
 */
public interface ProjectBinarySizeService {

    /**
     * Retrieves pre-calculated binary storage size of a project from cache.
     * Note: this method does not calculate the size if not already cached.
     *
     * @param projectKey Project key
     * @return ProjectBinarySizeInfo object containing binary storage size info with calculation timestamp, or null if not found
     */
    @Nullable
    ProjectBinarySizeInfo getProjectBinarySizeInfo(@NonNull String projectKey);

    /**
     * Returns all project with their cached pre-calculated binary storage size.
     *
     * @return Collection of all cached projects with their binary storage size.
     */
    List<ProjectBinarySizeInfo> getAllProjectsBinaryStorage();

    /**
     * Calculates binary storage size of all projects associated with repositories.
     * Projects having more than specific number of repositories or their repositories
     * having more than specific number of artifacts are excluded from the calculation.
     * Results are stored in cache with calculation timestamp.
     *
     * @return Number of processed projects
     */
    int calculateAllProjectsSizes();

    /**
     * Removes project binary size cache entries calculated before a certain timestamp.
     *
     * @param timestamp Timestamp in milliseconds since the epoch
     * @return Number of removed entries
     */
    int cleanup(long timestamp);

    /**
     * Represents the binary storage size of a project in bytes with calculation status
     * and timestamp of when the size was calculated
     *
     * @param storageCacheEntry The cache entry storing project size data
     */
    record ProjectBinarySizeInfo(@NonNull StorageCacheService.StorageCacheEntry<ProjectSizeEntry> storageCacheEntry) {

        /**
         * The cache key is the project key.
         */
        public String project() {
            return storageCacheEntry.key();
        }

        /**
         * Holds either a size or a failure status. The size is null unless the status is SUCCESS.
         */
        public ProjectSizeEntry projectSizeStatus() {
            return storageCacheEntry.value();
        }

        /**
         * Milliseconds since the epoch, the same unit cleanup compares against.
         */
        public long calculationTimestamp() {
            return storageCacheEntry.calculationTimestamp();
        }
    }
}
