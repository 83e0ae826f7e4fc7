package org.talleto.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings of a classic thread pool made by {@link ArtifactoryExecutorFactory#newClassicThreadPool}.
 */
@Getter
@Builder
public class ThreadPoolConfig {
    private final int corePoolSize;
    private final int maxThreads;
    private final long keepAliveTimeout;
    @Builder.Default
    private final TimeUnit keepAliveTimeoutTimeUnit = TimeUnit.SECONDS;
    private final boolean daemon;
    private final BlockingQueue<Runnable> queue;
    /**
     * Name format of the threads, {@code %s}/{@code %d} take the thread number.
     */
    private final String threadNameFormat;
    /**
     * {@code null} means the pool's default (abort).
     */
    private final RejectedExecutionHandler rejectedExecutionHandler;
}
