package org.talleto.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.talleto.api.context.ArtifactoryContext;

/**
 * Makes the program's executors: each task runs bound to the program context (see {@link ArtifactoryExecutor}).
 */
public final class ArtifactoryExecutorFactory {

    private ArtifactoryExecutorFactory() {
    }

    /**
     * A thread pool made from the config whose tasks run with the context, the submitter's authentication if
     * {@code propagateAuthentication}, and the submitter's logging context.
     */
    public static ArtifactoryExecutor newClassicThreadPool(ThreadPoolConfig config, ArtifactoryContext context,
            boolean propagateAuthentication) {
        return newClassicThreadPool(config, context, propagateAuthentication, true);
    }

    public static ArtifactoryExecutor newClassicThreadPool(ThreadPoolConfig config, ArtifactoryContext context,
            boolean propagateAuthentication, boolean propagateLoggingContext) {
        ThreadFactoryBuilder threadFactory = new ThreadFactoryBuilder().setDaemon(config.isDaemon());
        if (config.getThreadNameFormat() != null) {
            threadFactory.setNameFormat(config.getThreadNameFormat().replace("%d", "%s"));
        }
        ThreadPoolExecutor pool = new ThreadPoolExecutor(config.getCorePoolSize(),
                Math.max(config.getMaxThreads(), config.getCorePoolSize()), config.getKeepAliveTimeout(),
                config.getKeepAliveTimeoutTimeUnit(),
                config.getQueue() != null ? config.getQueue() : new LinkedBlockingQueue<>(),
                threadFactory.build());
        if (config.getRejectedExecutionHandler() != null) {
            pool.setRejectedExecutionHandler(config.getRejectedExecutionHandler());
        }
        return new ArtifactoryExecutor(pool, context, propagateAuthentication, propagateLoggingContext);
    }

    /**
     * Wraps an existing executor so that its tasks run with the context (and the submitter's authentication if
     * {@code propagateAuthentication}).
     */
    public static ArtifactoryExecutor newArtifactoryExecutor(ExecutorService executor, ArtifactoryContext context,
            boolean propagateAuthentication) {
        return new ArtifactoryExecutor(executor, context, propagateAuthentication, true);
    }
}
