// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.facade.impl.jfbus;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jfrog.eventing.facade.ConsumeOptions;
import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.MessageBatch;
import org.jfrog.eventing.facade.TopicId;
import org.jfrog.eventing.jfbus.client.JfbusBrokerClient;
import org.talleto.tenant.ArtifactoryDefaultTenantContextProvider;

/**
 * The facade over the event bus broker client.
 */
public class JfbusEventingFacade implements EventingFacade {

    private final JfbusBrokerClient brokerClient;

    public JfbusEventingFacade(JfbusBrokerClient brokerClient,
            ArtifactoryDefaultTenantContextProvider tenantContextProvider) {
        this.brokerClient = brokerClient;
    }

    @Override
    public CompletableFuture<Void> produce(List<Message> messages, TopicId topicId) {
        // The in-process broker takes the messages at once; a refusal is thrown to the caller.
        brokerClient.publish(topicId, messages);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void produceViaOutbox(List<Message> messages, TopicId topicId) {
        brokerClient.publishViaOutbox(topicId, messages);
    }

    @Override
    public void createTopic(TopicId topicId, int partitions, boolean ignoreIfExists) {
        brokerClient.createTopic(topicId, partitions, ignoreIfExists);
    }

    @Override
    public void consume(TopicId topicId, String subscription, ConsumeOptions options,
            Consumer<MessageBatch> handler) throws InterruptedException {
        while (!Thread.currentThread().isInterrupted()) {
            List<Message> messages = brokerClient.poll(topicId, subscription, options.getMaxBatchSize(), 1000);
            if (messages.isEmpty()) {
                continue;
            }
            int deliveries = 0;
            while (true) {
                boolean[] committed = {false};
                handler.accept(new MessageBatch() {
                    @Override
                    public List<Message> getMessages() {
                        return messages;
                    }

                    @Override
                    public void commit() {
                        committed[0] = true;
                    }
                });
                deliveries++;
                if (committed[0] || deliveries > options.getMaxRedeliveryCount()) {
                    // A batch that keeps failing is dropped after its redeliveries.
                    brokerClient.commit(topicId, subscription, messages.size());
                    break;
                }
                Thread.sleep(Math.max(0, options.getErrorRetryDelayMs()));
            }
        }
        throw new InterruptedException("Consumer of " + topicId + " interrupted");
    }
}
