/*
 * When the application context reports ready, starts one daemon thread that runs each release-lock
 * strategy in turn, freeing orphaned locks and then expired ones. The stale-heartbeat setting, in
 * seconds, is both the first delay and the gap between runs.
 */
package org.talleto.storage.db.locks.service;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.lock.service.ReleaseLockStrategy;
import org.talleto.spring.ContextReadinessListener;

/**
 * Once the program is ready, frees the locks of servers that are gone and those held past their lease, through
 * every {@link ReleaseLockStrategy}, each stale-heartbeat interval.
 */
@Slf4j
@Service
public class DbLocksCleanupService implements ContextReadinessListener {

    private final List<ReleaseLockStrategy> strategies;
    private ScheduledExecutorService executor;

    public DbLocksCleanupService(List<ReleaseLockStrategy> strategies) {
        this.strategies = strategies;
    }

    @Override
    public synchronized void onContextReady() {
        long interval = ConstantValues.haHeartbeatStaleIntervalSecs.getLong();
        executor = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("locks-cleanup").factory());
        // With a fixed delay, the next run starts one interval after the previous one ends, so
        // runs never overlap.
        executor.scheduleWithFixedDelay(this::releaseStaleLocks, interval, interval, TimeUnit.SECONDS);
    }

    public void releaseStaleLocks() {
        for (ReleaseLockStrategy strategy : strategies) {
            try {
                strategy.releaseOrphaned();
                strategy.releaseExpired();
            } catch (RuntimeException e) {
                log.warn("Could not release stale locks through {}: {}", strategy.getClass().getSimpleName(),
                        e.getMessage());
            }
        }
    }

    @PreDestroy
    synchronized void stop() {
        // Null when the context never became ready.
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
