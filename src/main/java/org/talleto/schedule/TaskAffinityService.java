/*
 * Gets a job's affinity list and picks a server from node names; the Optional may be empty.
 */
package org.talleto.schedule;

import java.util.List;
import java.util.Optional;

import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface TaskAffinityService {
    List<String> getAffinityForTask(JobName job);

    Optional<ArtifactoryServer> pickAffinityMemberByNodeNames(List<String> nodeNames);
}
