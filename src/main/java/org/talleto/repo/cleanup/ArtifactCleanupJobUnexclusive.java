package org.talleto.repo.cleanup;

/**
 * The artifact cleanup job variant that may run beside remote replication.
 */
public class ArtifactCleanupJobUnexclusive extends ArtifactCleanupJob {
}
