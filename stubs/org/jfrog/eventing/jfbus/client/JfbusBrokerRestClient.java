// Stand-in for the outside event bus client library and for the event bus broker server it calls: an
// in-process broker that keeps the topics and their messages and delivers them to subscriptions.
package org.jfrog.eventing.jfbus.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.TopicId;
import org.jfrog.eventing.jfbus.outbox.processor.OutboxOperator;
import org.springframework.web.client.RestClient;

/**
 * The broker client. In this stand-in the broker lives in the process: each topic keeps its messages in order,
 * and each subscription its position (one partition per topic).
 */
public class JfbusBrokerRestClient implements JfbusBrokerClient, JfbusOutboxFeature {

    private final Map<TopicId, Topic> topics = new ConcurrentHashMap<>();
    private volatile OutboxOperator outbox;

    public JfbusBrokerRestClient(RestClient restClient) {
        // The REST client would reach a broker server; the in-process broker needs none.
    }

    @Override
    public void setOutbox(OutboxOperator outbox) {
        this.outbox = outbox;
    }

    @Override
    public void createTopic(TopicId topicId, int partitions, boolean ignoreIfExists) {
        if (topics.putIfAbsent(topicId, new Topic()) != null && !ignoreIfExists) {
            throw new IllegalStateException("Topic already exists: " + topicId);
        }
    }

    @Override
    public void publish(TopicId topicId, List<Message> messages) {
        Topic topic = topics.get(topicId);
        if (topic == null) {
            throw new IllegalStateException("No such topic: " + topicId);
        }
        topic.append(messages);
    }

    @Override
    public void publishViaOutbox(TopicId topicId, List<Message> messages) {
        OutboxOperator operator = outbox;
        if (operator == null) {
            throw new IllegalStateException("No outbox attached to the broker client");
        }
        operator.enqueue(topicId, messages);
    }

    @Override
    public List<Message> poll(TopicId topicId, String subscription, int maxMessages, long waitMillis)
            throws InterruptedException {
        Topic topic = topics.get(topicId);
        if (topic == null) {
            Thread.sleep(waitMillis);
            return List.of();
        }
        return topic.poll(subscription, maxMessages, waitMillis);
    }

    @Override
    public void commit(TopicId topicId, String subscription, int count) {
        Topic topic = topics.get(topicId);
        if (topic != null) {
            topic.commit(subscription, count);
        }
    }

    private static class Topic {
        private final List<Message> messages = new ArrayList<>();
        private final Map<String, Integer> positions = new HashMap<>();

        synchronized void append(List<Message> newMessages) {
            messages.addAll(newMessages);
            notifyAll();
        }

        synchronized List<Message> poll(String subscription, int maxMessages, long waitMillis)
                throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis);
            int position = positions.getOrDefault(subscription, 0);
            while (position >= messages.size()) {
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    return List.of();
                }
                wait(left);
            }
            return List.copyOf(messages.subList(position, Math.min(messages.size(), position + maxMessages)));
        }

        synchronized void commit(String subscription, int count) {
            positions.merge(subscription, count, Integer::sum);
        }
    }
}
