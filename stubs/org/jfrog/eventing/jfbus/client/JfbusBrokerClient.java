// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.client;

import java.util.List;

import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.TopicId;

/**
 * Client of the event bus broker.
 */
public interface JfbusBrokerClient {

    void createTopic(TopicId topicId, int partitions, boolean ignoreIfExists);

    void publish(TopicId topicId, List<Message> messages);

    /**
     * Hands the messages to the transactional outbox attached to the client (see {@link JfbusOutboxFeature}).
     */
    void publishViaOutbox(TopicId topicId, List<Message> messages);

    /**
     * The next messages of the subscription (without moving it), waiting up to {@code waitMillis} for some.
     */
    List<Message> poll(TopicId topicId, String subscription, int maxMessages, long waitMillis)
            throws InterruptedException;

    /**
     * Moves the subscription past {@code count} messages.
     */
    void commit(TopicId topicId, String subscription, int count);
}
