package org.talleto.lifecycle.storage.db.servers.event;

import java.util.List;

import org.springframework.context.ApplicationEvent;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

/**
 * Published when the list of the cluster's servers (as kept in the database) changed; carries the new list.
 */
public class ServersUpdatedEvent extends ApplicationEvent {

    private final transient List<ArtifactoryServer> updatedServers;

    public ServersUpdatedEvent(Object source, List<ArtifactoryServer> updatedServers) {
        super(source);
        this.updatedServers = List.copyOf(updatedServers);
    }

    public List<ArtifactoryServer> getUpdatedServers() {
        return updatedServers;
    }
}
