// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.facade;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The event bus as the program uses it: topics, producing messages (directly or through the transactional
 * outbox) and consuming them.
 */
public interface EventingFacade {

    /**
     * @return completes when the broker took the messages
     */
    CompletableFuture<Void> produce(List<Message> messages, TopicId topicId);

    /**
     * Writes the messages to the outbox in the caller's transaction; they reach the broker afterwards.
     */
    void produceViaOutbox(List<Message> messages, TopicId topicId);

    void createTopic(TopicId topicId, int partitions, boolean ignoreIfExists);

    /**
     * Consumes the topic with the subscription until the thread is interrupted: each batch goes to the handler.
     */
    void consume(TopicId topicId, String subscription, ConsumeOptions options, Consumer<MessageBatch> handler)
            throws InterruptedException;
}
