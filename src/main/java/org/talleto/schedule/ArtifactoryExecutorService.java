package org.talleto.schedule;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;

/**
 * The program's shared pool for background work: a cached pool of daemon threads (grows as needed, idle
 * threads end after a minute); each task runs with the program context and the submitter's authentication.
 */
@Service
public class ArtifactoryExecutorService implements Executor {

    private final ArtifactoryExecutor executor = ArtifactoryExecutorFactory.newClassicThreadPool(
            ThreadPoolConfig.builder()
                    .corePoolSize(0)
                    .maxThreads(Integer.MAX_VALUE)
                    .keepAliveTimeout(60L)
                    .keepAliveTimeoutTimeUnit(TimeUnit.SECONDS)
                    .daemon(true)
                    .queue(new SynchronousQueue<>())
                    .threadNameFormat("art-exec-%s")
                    .build(),
            null, true);

    @Override
    public void execute(@Nonnull Runnable command) {
        executor.execute(command);
    }

    /**
     * The executor service behind this one.
     */
    public ArtifactoryExecutor getExecutorService() {
        return executor;
    }

    @PreDestroy
    public void destroy() {
        executor.shutdownNow();
    }
}
