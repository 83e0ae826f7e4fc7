package org.talleto.event.queue;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import lombok.Builder;
import lombok.Getter;

/**
 * Splits the events of a queue run into groups that run in parallel on the executor: the aggregator gives the
 * group keys of each event.
 */
@Getter
@Builder
public class QueueEventAggregatorConfig {
    private final QueueEventAggregator aggregator;
    private final ExecutorService executorService;

    @FunctionalInterface
    public interface QueueEventAggregator {
        /**
         * Adds to {@code keys} the keys of the groups that the event belongs to (none: the event is skipped).
         */
        void setKeys(QueueEvent event, Set<String> keys);
    }
}
