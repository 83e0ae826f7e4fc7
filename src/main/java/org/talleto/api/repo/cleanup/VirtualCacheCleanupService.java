package org.talleto.api.repo.cleanup;

/**
 * Public face of the cleanup of expired files that virtual repositories keep in their caches.
 */
public interface VirtualCacheCleanupService {
}
