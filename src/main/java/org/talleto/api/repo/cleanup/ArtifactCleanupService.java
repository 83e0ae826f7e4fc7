package org.talleto.api.repo.cleanup;

/**
 * Public face of the cleanup of unused cached artifacts in remote repository caches.
 */
public interface ArtifactCleanupService {
}
