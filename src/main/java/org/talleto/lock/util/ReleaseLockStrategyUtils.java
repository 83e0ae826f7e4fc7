package org.talleto.lock.util;

import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.storage.db.servers.model.ArtifactoryServerInfo;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;

public final class ReleaseLockStrategyUtils {

    private ReleaseLockStrategyUtils() {
    }

    /**
     * This method is used to find all active servers based on an info list and a specific interval
     */
    public static Set<String> findActiveServers(ArtifactoryServersCommonService serversService, long interval) {
        // Servers are deduplicated by id through the set. Each server info decides for itself
        // whether it counts as active within the given interval.
        return serversService.getAllArtifactoryServersInfo().stream()
                .filter(serverInfo -> serverInfo.isActive(interval))
                .map(ArtifactoryServerInfo::getServerId)
                .collect(Collectors.toSet());
    }
}
