/*
 * Supplies executors for package work: a shared default executor given at construction, or a new
 * fixed-size thread pool built on each request.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.service.PackageTaskExecutorSupplier;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

@Slf4j
public class PackageTaskExecutorSupplierImpl implements PackageTaskExecutorSupplier {

    final CachedThreadPoolTaskExecutor taskExecutor;

    public PackageTaskExecutorSupplierImpl(CachedThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Override
    public ConcurrentTaskExecutor getDefaultTaskExecutor() {
        return taskExecutor;
    }

    /**
     * Core and maximum sizes are both maxThreads, so the pool stays fixed. The LinkedBlockingQueue
     * is created without a capacity, so extra tasks wait in the queue instead of starting more
     * threads. The supplier keeps no reference to the pool, so shutting it down falls to whoever
     * receives it.
     */
    @Override
    public AbstractExecutorService createCustomTaskExecutor(int maxThreads) {
        return ArtifactoryExecutorFactory.newClassicThreadPool(
                ThreadPoolConfig.builder()
                        .corePoolSize(maxThreads)
                        .maxThreads(maxThreads)
                        .keepAliveTimeout(5L)
                        .keepAliveTimeoutTimeUnit(TimeUnit.MINUTES)
                        .queue(new LinkedBlockingQueue<>())
                        .threadNameFormat("art-fixed-%s")
                        .build(),
                ContextHelper.get(), true);
    }
}
