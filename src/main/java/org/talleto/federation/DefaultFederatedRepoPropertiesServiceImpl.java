/*
 * Implements FederatedRepoPropertiesService as a Spring bean holding no state. Both of its
 * property lookups throw UnsupportedOperationException carrying one shared message. One takes node
 * paths with a local repo key; the other groups by repo key from queue events.
 */
package org.talleto.federation;

import java.util.List;
import java.util.Map;

import org.talleto.event.queue.QueueEvent;
import org.jfrog.rtfs.dto.properties.NodePath;
import org.jfrog.rtfs.dto.properties.Properties;
import org.springframework.stereotype.Service;

@Service
public class DefaultFederatedRepoPropertiesServiceImpl implements FederatedRepoPropertiesService {

    private static final String UNSUPPORTED_MESSAGE = "Unsupported operation: federated";

    @Override
    public Properties getProperties(List<NodePath> nodePaths, String localRepoKey) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    /**
     * The event list is never read, so an empty or null list fails the same way as a full one.
     */
    @Override
    public Map<String, Properties> getPropsByRepoKey(List<? extends QueueEvent> queueEvents) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }
}
