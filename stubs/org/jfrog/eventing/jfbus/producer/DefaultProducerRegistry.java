// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.producer;

import org.jfrog.jfbus.client.api.EventsApi;

public class DefaultProducerRegistry implements ProducerRegistry {

    private final String namespace;

    public DefaultProducerRegistry(EventsApi eventsApi, String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }
}
