/*
 * Chooses the cleanup job class from one boolean setting. RemoteReplicationJobSelector reads the
 * same setting, so both jobs switch to their Unexclusive variants together.
 */
package org.talleto.repo;

import lombok.experimental.UtilityClass;

import org.talleto.common.ConstantValues;
import org.talleto.repo.cleanup.ArtifactCleanupJob;
import org.talleto.repo.cleanup.ArtifactCleanupJobUnexclusive;

@UtilityClass
public class ArtifactCleanupJobSelector {
    public static Class<? extends ArtifactCleanupJob> getArtifactCleanupJobClass() {
        return ConstantValues.artifactsCleanupJobRemoteReplicationJobMutuallyUnexclusive.getBoolean() ? ArtifactCleanupJobUnexclusive.class : ArtifactCleanupJob.class;
    }
}
