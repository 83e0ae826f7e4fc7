package org.talleto.storage;

import java.util.Map;
import java.util.Set;

/**
 * The storage as a whole: its health and the storage used per project.
 */
public interface StorageService {

    /**
     * Checks that the database (and, when asked, the binary store) answers.
     *
     * @param checkBinaryStore whether the binary store is checked too
     * @throws RuntimeException when the check fails
     */
    void ping(boolean checkBinaryStore);

    /**
     * @return bytes used by the project's repositories
     * @throws CacheUnAvailableException while the usage was not computed yet
     */
    long getProjectStorageUsage(String projectKey) throws CacheUnAvailableException;

    boolean isProjectsStorageQuotaEnabled();

    /**
     * Records that the projects' admins were notified of their storage quota now.
     */
    void updateProjectStorageQuotaNotificationTimestamp(Set<String> projectKeys);

    /**
     * @return project key to the time (epoch milliseconds) its admins were last notified
     */
    Map<String, Long> getAllProjectsNotifiedOnStorageQuota();
}
