/*
 * The nested Builder collects the settings, and its fields are copied once into final fields, so
 * reusing or changing the builder does not affect a helper already built. execute runs the
 * operation, then checks the stop condition, and sleeps between attempts. Exceptions from the
 * operation are logged but do not end the loop. Only the stop condition, running out of attempts,
 * or an interrupt decides the result.
 */
package org.talleto.util;

import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;

/**
 * Runs an operation again and again until a stop condition holds or the retries run out, with a
 * pause between the attempts.
 */
@Slf4j
public final class RetryHelper {

    private final int maxRetries;
    private final long retryIntervalMillis;
    private final Runnable operation;
    private final BooleanSupplier stopCondition;
    private final Logger logger;
    private final String description;

    private RetryHelper(Builder builder) {
        this.maxRetries = builder.maxRetries;
        this.retryIntervalMillis = builder.retryIntervalMillis;
        this.operation = builder.operation;
        this.stopCondition = builder.stopCondition;
        // Without a logger, this class's own logger is used; without a description, messages say
        // "operation".
        this.logger = builder.logger != null ? builder.logger : log;
        this.description = builder.description != null ? builder.description : "operation";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs the operation at least once and at most 1 + maxRetries times; after each run the stop
     * condition is checked.
     *
     * @return true when the stop condition was met, false when the retries ran out (or the wait was
     * interrupted)
     */
    public boolean execute() {
        // With maxRetries 2, the loop runs attempts 0, 1 and 2: three runs and two pauses, with
        // none before the first run.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            if (attempt > 0) {
                logger.debug("{}: retry {} of {}", description, attempt, maxRetries);
                try {
                    Thread.sleep(retryIntervalMillis);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, because sleep cleared it, so callers further
                    // up can still see the interrupt.
                    Thread.currentThread().interrupt();
                    logger.warn("{}: interrupted while waiting to retry", description);
                    return false;
                }
            }
            try {
                operation.run();
            } catch (RuntimeException e) {
                // A failed run still goes on to the stop check below, so an exception neither ends
                // the loop nor skips that check.
                logger.warn("{}: attempt {} failed: {}", description, attempt + 1, e.getMessage());
                logger.debug("", e);
            }
            if (stopCondition.getAsBoolean()) {
                return true;
            }
        }
        // The count is maxRetries + 1 because the first run is not a retry.
        logger.warn("{}: not done after {} attempts", description, maxRetries + 1);
        return false;
    }

    public static class Builder {
        /**
         * Zero by default, which gives a single run with no pause.
         */
        private int maxRetries;
        private long retryIntervalMillis;
        /**
         * By default the operation does nothing and the stop condition always holds, so an
         * unconfigured helper returns true after one run.
         */
        private Runnable operation = () -> {
        };
        private BooleanSupplier stopCondition = () -> true;
        private Logger logger;
        private String description;

        public Builder maxRetries(int maxRetries) {
            this.maxRetries = Math.max(0, maxRetries);
            return this;
        }

        public Builder retryIntervalMillis(long retryIntervalMillis) {
            this.retryIntervalMillis = Math.max(0, retryIntervalMillis);
            return this;
        }

        public Builder operation(Runnable operation) {
            this.operation = operation;
            return this;
        }

        public Builder stopCondition(BooleanSupplier stopCondition) {
            this.stopCondition = stopCondition;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public RetryHelper build() {
            return new RetryHelper(this);
        }
    }
}
