/*
 * Picks the replication job class from the same boolean setting that ArtifactCleanupJobSelector
 * reads. When it is true, both selectors return their Unexclusive variants.
 */
package org.talleto.repo;

import lombok.experimental.UtilityClass;

import org.talleto.common.ConstantValues;
import org.talleto.repo.replication.RemoteReplicationJob;
import org.talleto.repo.replication.RemoteReplicationJobUnexclusive;

@UtilityClass
public class RemoteReplicationJobSelector {
    public static Class<? extends RemoteReplicationJob> getRemoteReplicationJobClass() {
        return ConstantValues.artifactsCleanupJobRemoteReplicationJobMutuallyUnexclusive.getBoolean() ? RemoteReplicationJobUnexclusive.class : RemoteReplicationJob.class;
    }
}
