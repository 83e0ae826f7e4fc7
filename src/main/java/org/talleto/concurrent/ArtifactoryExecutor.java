/*
 * Wraps an ExecutorService and captures the submitter's state when execute is called, not when the
 * task runs. It takes the authentication from the security context and a copy of the logging
 * context, each only when its flag is set, and hands the task with the program context to an
 * ArtifactoryRunnable. submit and invokeAll from AbstractExecutorService turn tasks into futures
 * and go through execute, so they get the same wrapping. Lifecycle calls go straight to the
 * wrapped executor.
 */
package org.talleto.concurrent;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ArtifactoryContext;

/**
 * An executor service over another one that runs each task as an {@link ArtifactoryRunnable}: bound to the
 * program context, and, if asked, with the submitting thread's authentication and logging context.
 */
public class ArtifactoryExecutor extends AbstractExecutorService {

    private final ExecutorService executor;
    private final ArtifactoryContext context;
    private final boolean propagateAuthentication;
    private final boolean propagateLoggingContext;

    /**
     * Package-private, so instances come from ArtifactoryExecutorFactory.
     */
    ArtifactoryExecutor(ExecutorService executor, ArtifactoryContext context, boolean propagateAuthentication,
            boolean propagateLoggingContext) {
        this.executor = executor;
        this.context = context;
        this.propagateAuthentication = propagateAuthentication;
        this.propagateLoggingContext = propagateLoggingContext;
    }

    /**
     * The executor that runs the tasks.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void execute(@Nonnull Runnable command) {
        // Captured on the submitting thread, because the worker thread has its own unrelated state
        // by the time the task runs. A null authentication or logging map tells
        // ArtifactoryRunnable to leave that part of the worker alone.
        Authentication authentication = propagateAuthentication ?
                SecurityContextHolder.getContext().getAuthentication() : null;
        Map<String, String> mdc = propagateLoggingContext ? MDC.getCopyOfContextMap() : null;
        executor.execute(new ArtifactoryRunnable(command, context, authentication, mdc));
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Nonnull
    @Override
    public List<Runnable> shutdownNow() {
        // The list holds the ArtifactoryRunnable wrappers that were queued, not the commands
        // passed to execute.
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, @Nonnull TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }
}
