package org.talleto.event.queue;

import lombok.Builder;
import lombok.Getter;

/**
 * The configuration of a persistent queue: its cursor type (and variant), what it does with the events
 * ({@link QueueEventImplementor}), how it filters, reduces and groups them, and how it handles failed events.
 */
@Getter
@Builder
public class QueueConfiguration {

    public static final int DEFAULT_MAX_BULK_SIZE = 500;
    public static final int DEFAULT_MAX_ERROR_RETRIES = 10;
    public static final int DEFAULT_ERROR_OVERFLOW_LIMIT = 1000;

    /**
     * Name for reports and metrics; the cursor type name when not set.
     */
    private final String name;
    private final QueueCursorType cursorType;
    /**
     * Tells apart queues of the same repository and cursor type (e.g. one per federation member).
     */
    @Builder.Default
    private final String variant = "";
    /**
     * Only events of paths with this suffix are read; null reads all.
     */
    private final String fileSuffix;
    private final QueueEventFilter filter;
    @Builder.Default
    private final QueueReductionBehaviours reductionBehaviours = QueueReductionBehaviours.Basic;
    private final QueueEventImplementor implementor;
    /**
     * Null: one group per run, keyed by the repository key.
     */
    private final QueueEventAggregatorConfig aggregatorConfig;
    @Builder.Default
    private final BackoffSupplier backoffSupplier = BackoffSupplier.DEFAULT;
    /**
     * Keep failed events as errors and retry them with back-off.
     */
    @Builder.Default
    private final boolean enableErrorSupport = true;
    @Builder.Default
    private final int maxBulkSize = DEFAULT_MAX_BULK_SIZE;
    /**
     * A failed event is given up after this many tries.
     */
    @Builder.Default
    private final int maxErrorRetries = DEFAULT_MAX_ERROR_RETRIES;
    /**
     * More kept errors than this marks the queue out of sync; zero or less turns it off.
     */
    @Builder.Default
    private final int errorOverflowLimit = DEFAULT_ERROR_OVERFLOW_LIMIT;
    /**
     * Start a new queue at the latest event instead of the first one.
     */
    private final boolean resetEventMarkerOnCreation;
    @Builder.Default
    private final TriggerDecorator triggerDecorator = TriggerDecorator.NONE;

    public String getName() {
        return name != null ? name : (cursorType != null ? cursorType.name() : null);
    }

    /**
     * Wraps the hand-off of each trigger of the queue (e.g. to delay or filter it).
     */
    @FunctionalInterface
    public interface TriggerDecorator {
        TriggerDecorator NONE = trigger -> trigger;

        Runnable trigger(Runnable trigger);
    }

    /**
     * Back-off of failed events: the n-th retry waits factor^n minutes, at most maxWaitHours.
     */
    public interface BackoffSupplier {
        BackoffSupplier DEFAULT = of(2, 24);

        int getFactor();

        int getMaxWaitHours();

        static BackoffSupplier of(int factor, int maxWaitHours) {
            return new BackoffSupplier() {
                @Override
                public int getFactor() {
                    return factor;
                }

                @Override
                public int getMaxWaitHours() {
                    return maxWaitHours;
                }
            };
        }
    }
}
