package org.talleto.federation;

import java.util.List;
import java.util.Map;

import org.talleto.event.queue.QueueEvent;
import org.jfrog.rtfs.dto.properties.NodePath;
import org.jfrog.rtfs.dto.properties.Properties;

/**
 * Properties of federated items, as the federation service holds them.
 */
public interface FederatedRepoPropertiesService {

    Properties getProperties(List<NodePath> nodePaths, String localRepoKey);

    Map<String, Properties> getPropsByRepoKey(List<? extends QueueEvent> queueEvents);
}
