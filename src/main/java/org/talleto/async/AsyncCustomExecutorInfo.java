package org.talleto.async;

import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A custom executor for the work queues used while it is set in {@link CustomExecutor}: the executor, how a
 * queue name maps to the key of the queue to use, and the number of workers (a {@code null} count means the
 * count of the queue info).
 */
@Getter
@RequiredArgsConstructor
public class AsyncCustomExecutorInfo {
    private final AsyncExecutor executor;
    private final Function<String, String> customKey;
    private final Supplier<Integer> workQueueWorkers;
}
