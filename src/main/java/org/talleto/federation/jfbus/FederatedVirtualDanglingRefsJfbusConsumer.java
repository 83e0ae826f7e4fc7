/*
 * On context readiness, starts a single daemon thread that subscribes to the deferred topic and
 * passes each batch to handleBatch. Every message in a batch is handled under the system identity.
 * The batch is committed only when every message either succeeds or is judged unprocessable;
 * otherwise the commit is skipped. Consecutive failures per virtual/child pair are counted in
 * memory. When a count reaches the configured redelivery limit, the pair is written to the DAO for
 * startup replay and its counter resets. A successful cleanup clears both the counter and any
 * stored row.
 */
package org.talleto.federation.jfbus;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;
import org.talleto.federation.DeferredDanglingRefCleanupDao;
import org.talleto.federation.FederatedRepoService;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.spring.ConditionalOnProperty;
import org.talleto.spring.ContextReadinessListener;
import org.jfrog.common.JsonParsingException;
import org.jfrog.common.JsonUtils;
import org.jfrog.eventing.facade.ConsumeOptions;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.MessageBatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Consumes deferred federated virtual dangling-ref cleanup retry messages from the JFBus
 * {@link FederatedVirtualDanglingRefsJfbusProducer#DEFERRED_TOPIC} topic as a participant in consumer group
 * {@link ConstantValues#virtualRepoRefRemovalJfbusConsumerSubscription}.
 * <p>
 * Messages are published by {@link FederatedVirtualDanglingRefsJfbusProducer#publishDanglingRefCleanupRetry}; for each
 * one this service runs {@link FederatedRepoService#runDanglingRefCleanupRetry(String, String)}.
 * </p>
 */
@Slf4j
@Service
@ConditionalOnProperty(value = "artifactory.virtual.repo.federation.enabled", havingValue = "true")
public class FederatedVirtualDanglingRefsJfbusConsumer implements ContextReadinessListener {

    private final JfbusEventingService jfbusEventingService;
    private final FederatedRepoService federatedRepoService;
    private final SecurityService securityService;
    private final ArtifactoryContext artifactoryContext;
    private final DeferredDanglingRefCleanupDao danglingRefCleanupDao;

    private ArtifactoryExecutor consumerExecutor;

    /**
     * Keys have the form virtual|child. Counts live only in memory, so they start from zero after
     * a restart. An entry is removed on success or once it reaches the limit.
     */
    @VisibleForTesting
    final ConcurrentHashMap<String, AtomicInteger> retryCounters = new ConcurrentHashMap<>();

    @Autowired
    public FederatedVirtualDanglingRefsJfbusConsumer(JfbusEventingService jfbusEventingService,
                                                     FederatedRepoService federatedRepoService,
                                                     SecurityService securityService,
                                                     ApplicationContext applicationContext,
                                                     DeferredDanglingRefCleanupDao danglingRefCleanupDao) {
        this.jfbusEventingService = jfbusEventingService;
        this.federatedRepoService = federatedRepoService;
        this.securityService = securityService;
        // The application context must also be an ArtifactoryContext; any other type makes
        // construction fail with ClassCastException.
        this.artifactoryContext = (ArtifactoryContext) applicationContext;
        this.danglingRefCleanupDao = danglingRefCleanupDao;
    }

    @Override
    public void onContextReady() {
        // With one core thread, one maximum thread and an unbounded queue, the pool runs at most
        // one consumerLoop at a time, on a daemon thread.
        consumerExecutor = ArtifactoryExecutorFactory.newClassicThreadPool(
                ThreadPoolConfig.builder()
                        .corePoolSize(1)
                        .maxThreads(1)
                        .keepAliveTimeout(0L)
                        .keepAliveTimeoutTimeUnit(TimeUnit.SECONDS)
                        .daemon(true)
                        .queue(new LinkedBlockingQueue<>())
                        .threadNameFormat("federated-dangling-refs-jfbus-consumer-%d")
                        .build(),
                artifactoryContext,
                true
        );

        consumerExecutor.execute(this::consumerLoop);
    }

    @PreDestroy
    void stopConsumerExecutor() {
        // The field is null when the context never became ready, so there is nothing to stop.
        if (consumerExecutor != null) {
            consumerExecutor.shutdownNow();
        }
    }

    @VisibleForTesting
    void consumerLoop() {
        try {
            // The redelivery limit and error backoff are read once when the loop starts.
            // handleCleanupWithRetryCounter rereads the same limit on every failure.
            ConsumeOptions options = ConsumeOptions.builder()
                    .maxRedeliveryCount(ConstantValues.virtualRepoRefRemovalJfbusMaxRedeliveryCount.getInt())
                    .errorRetryDelayMs(ConstantValues.virtualRepoRefRemovalJfbusConsumerErrorBackoffMs.getInt())
                    .build();

            boolean running = true;
            // Each true return from consumeTopic makes the loop subscribe again with the same
            // options. False, an interrupt or any other exception ends the thread, and nothing in
            // this class starts it again.
            while (running) {
                try {
                    boolean subscribed = jfbusEventingService.consumeTopic(
                            FederatedVirtualDanglingRefsJfbusProducer.DEFERRED_TOPIC,
                            ConstantValues.virtualRepoRefRemovalJfbusConsumerSubscription.getString(),
                            options,
                            this::handleBatch
                    );

                    if (!subscribed) {
                        log.info("Federated dangling refs JFBus consumer: eventing client not configured; exiting consumer thread.");
                        running = false;
                    }
                } catch (InterruptedException e) {
                    handleInterrupted(e);
                    running = false;
                } catch (Exception e) {
                    log.error("Federated dangling refs JFBus consumer: fatal error, stopping consumer thread", e);
                    running = false;
                }
            }
        } finally {
            log.debug("Federated dangling refs JFBus consumer loop ended");
        }
    }

    private void handleInterrupted(InterruptedException e) {
        // Restores the interrupt flag that catching InterruptedException clears, so code further
        // up this thread's stack still sees it.
        Thread.currentThread().interrupt();
        log.info("Federated dangling refs JFBus consumer interrupted, stopping loop");
        if (log.isDebugEnabled()) {
            log.debug("Interrupted exception details", e);
        }
    }

    void handleBatch(MessageBatch batch) {
        try {
            // AtomicBoolean lets the lambda change the flag. It starts true and only ever flips to
            // false, so one failed message holds back the commit of the whole batch, including
            // messages that already succeeded.
            AtomicBoolean shouldCommit = new AtomicBoolean(true);
            securityService.doAsSystem(() -> {
                // Every message is processed even after one fails; there is no early exit.
                for (Message msg : batch.getMessages()) {
                    if (!handleOneMessage(msg)) {
                        shouldCommit.set(false);
                    }
                }
            });
            if (shouldCommit.get()) {
                batch.commit();
            } else {
                log.warn("Skipping batch commit to allow broker redelivery.");
            }
        } catch (Exception e) {
            // Exceptions, including one from commit, are logged and swallowed so the consumer loop
            // keeps running.
            log.error("Federated dangling refs JFBus batch handling failed", e);
        }
    }

    /**
     * Handles one deferred dangling-ref-cleanup message.
     *
     * @return {@code true} if the message was fully processed (cleaned up, or unparseable/wrong-type/missing
     *         data), so it can be committed. Returns {@code false} if cleanup should be retried later to allow
     *         broker redelivery.
     */
    private boolean handleOneMessage(Message msg) {
        Map<String, String> headers = msg.getHeaders();
        // Returning true marks the message as done, so it does not block the batch commit.
        if (headers == null || !"true".equals(headers.get("virtualFederated"))) {
            return true;
        }
        byte[] raw = msg.getPayload();
        // An empty or missing payload is acknowledged, since retrying it cannot succeed.
        if (raw == null || raw.length == 0) {
            return true;
        }
        DeferredDanglingRefMessage payload;
        try {
            payload = JsonUtils.getInstance().readValue(raw, DeferredDanglingRefMessage.class);
        } catch (JsonParsingException e) {
            log.warn("Federated dangling refs JFBus: invalid message payload (JSON parse/deserialize failed)", e);
            // An unparseable payload returns true so it does not hold back the commit on every
            // delivery.
            return true;
        }
        try {
            String virtual = payload.getVirtualRepoKey();
            String child = payload.getChildRepoKey();
            if (virtual == null || child == null) {
                // A payload missing either key is treated as done.
                return true;
            }
            return handleCleanupWithRetryCounter(virtual, child);
        } catch (Exception e) {
            log.error("Federated dangling refs JFBus: unexpected error processing dangling ref cleanup retry message", e);
            // Any other error returns false, which skips the batch commit.
            return false;
        }
    }

    /**
     * Executes one cleanup retry and updates the consecutive-failure counter.
     * Returns {@code true} (commit / done) when cleanup succeeds, otherwise {@code false} (skip commit → allow
     * redelivery). Once max retries are reached, the pair is persisted to the DB for startup replay and the
     * counter is reset.
     */
    private boolean handleCleanupWithRetryCounter(String virtual, String child) {
        // Same format the producer uses as the message key; virtual libs and child remote give
        // libs|remote.
        String key = virtual + "|" + child;
        boolean done = federatedRepoService.runDanglingRefCleanupRetry(virtual, child);
        if (done) {
            // Clearing the stored row as well keeps a later startup replay from repeating a
            // finished cleanup.
            retryCounters.remove(key);
            deleteFromDaoSilently(virtual, child);
            return true;
        }
        // Counts consecutive failures for this pair. With a limit of 3, the first two failures
        // leave counts 1 and 2. The third reaches 3, persists the pair and drops the counter, so
        // the next failure starts again at 1.
        int attempts = retryCounters.computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();
        int maxRetries = ConstantValues.virtualRepoRefRemovalJfbusMaxRedeliveryCount.getInt();
        if (attempts >= maxRetries) {
            log.info("Dangling ref cleanup failed {} times for {} in {}; persisting to DB for startup replay", attempts, child, virtual);
            upsertToDaoSilently(virtual, child);
            retryCounters.remove(key);
        }
        // Stays false even after persisting, so the batch commit is still skipped for this
        // delivery.
        return false;
    }

    /**
     * Errors are only logged, and the caller still resets the counter; after a failed write the
     * pair stays only in the uncommitted batch.
     */
    private void upsertToDaoSilently(String virtual, String child) {
        try {
            danglingRefCleanupDao.upsert(virtual, child);
        } catch (Exception e) {
            log.error("Failed to persist dangling ref to DB for {} in {}; cleanup may be lost", child, virtual, e);
        }
    }

    /**
     * Errors are only logged, so a failed delete never turns a successful cleanup into a retry.
     */
    private void deleteFromDaoSilently(String virtual, String child) {
        try {
            danglingRefCleanupDao.delete(virtual, child);
        } catch (Exception e) {
            log.warn("Failed to delete dangling ref from DB for {} in {}", child, virtual, e);
        }
    }
}
