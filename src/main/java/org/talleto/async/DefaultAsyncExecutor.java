package org.talleto.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.springframework.stereotype.Component;
import org.talleto.api.context.ContextHelper;
import org.talleto.concurrent.ArtifactoryRunnable;

/**
 * The program's {@link AsyncExecutor}: a pool of daemon threads, made as tasks come and dropped after a minute
 * idle; each task runs bound to the program context. The work queues bound their own workers.
 */
@Component
public class DefaultAsyncExecutor implements AsyncExecutor {

    private final ExecutorService pool = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("async-%d").build());

    @Override
    public void execute(@Nonnull Runnable task) {
        pool.execute(new ArtifactoryRunnable(task, ContextHelper.get(), null));
    }

    @PreDestroy
    void shutdown() {
        pool.shutdownNow();
    }
}
