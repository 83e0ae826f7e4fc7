// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.scheduler.mt;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jfrog.eventing.jfbus.client.JfbusBrokerClient;
import org.jfrog.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jfrog.eventing.jfbus.outbox.processor.OutboxOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the outbox and publishes its messages to the broker, on a background thread.
 */
public class OutboxJobScheduler {
    private static final Logger log = LoggerFactory.getLogger(OutboxJobScheduler.class);

    private final OutboxJobSchedulerConfig config;
    private final JfbusBrokerClient brokerClient;
    private final OutboxOperator operator;
    private ScheduledExecutorService executor;

    public OutboxJobScheduler(OutboxJobSchedulerConfig config, JfbusBrokerClient brokerClient,
            OutboxAppBridgeProvider bridgeProvider, OutboxOperator operator) {
        this.config = config;
        this.brokerClient = brokerClient;
        this.operator = operator;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("outbox-" + config.getNamespace()).daemon(true).factory());
        executor.scheduleWithFixedDelay(this::drain, config.getPollIntervalMillis(),
                config.getPollIntervalMillis(), TimeUnit.MILLISECONDS);
    }

    private void drain() {
        try {
            while (operator.processBatch(null, brokerClient) > 0) {
                log.trace("Published an outbox batch");
            }
        } catch (Exception e) {
            log.warn("Outbox publishing failed: {}", e.getMessage());
            log.debug("Outbox publishing failed", e);
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
