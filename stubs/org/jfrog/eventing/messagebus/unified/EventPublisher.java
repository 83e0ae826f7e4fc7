// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.messagebus.unified;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.PublishOptions;
import org.jfrog.eventing.facade.TopicId;
import org.jfrog.eventing.uem.Event;

/**
 * Publishes unified events to the topic of their entity type ({@code mb_<entityType>} in the namespace), as
 * messages whose headers carry the CloudEvents attributes.
 */
public class EventPublisher {

    private static final String TOPIC_PREFIX = "mb_";

    private final EventingFacade facade;
    private final String namespace;

    private EventPublisher(EventingFacade facade, String namespace) {
        this.facade = facade;
        this.namespace = namespace;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void publish(Event event, PublishOptions options, String entityType) throws Exception {
        facade.produce(List.of(toMessage(event)), topic(entityType)).get();
    }

    /**
     * Publishes through the transactional outbox (joins the caller's transaction).
     */
    public void publishViaOutbox(Event event, PublishOptions options, String entityType) {
        facade.produceViaOutbox(List.of(toMessage(event)), topic(entityType));
    }

    private TopicId topic(String entityType) {
        return new TopicId(namespace, TOPIC_PREFIX + entityType);
    }

    private static Message toMessage(Event event) {
        Map<String, String> headers = new HashMap<>(event.getTransportHeaders());
        headers.putAll(event.getEventHeaders());
        headers.put("specversion", "1.0");
        headers.put("id", event.getId());
        headers.put("source", event.getSource());
        headers.put("type", event.getType());
        headers.put("time", event.getTime());
        headers.put("datacontenttype", "application/json");
        if (event.getSubject() != null) {
            headers.put("subject", event.getSubject());
        }
        if (event.getDataSchema() != null) {
            headers.put("dataschema", event.getDataSchema());
        }
        return Message.builder().key(event.getKey()).headers(headers).payload(event.getData()).build();
    }

    public static class Builder {
        private EventingFacade facade;
        private String namespace;

        public Builder facade(EventingFacade facade) {
            this.facade = facade;
            return this;
        }

        public Builder namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public EventPublisher build() {
            return new EventPublisher(facade, namespace);
        }
    }
}
