package org.talleto.async;

import java.util.concurrent.Executor;

/**
 * The executor that runs {@link Async} methods and the workers of the work queues.
 */
public interface AsyncExecutor extends Executor {
}
