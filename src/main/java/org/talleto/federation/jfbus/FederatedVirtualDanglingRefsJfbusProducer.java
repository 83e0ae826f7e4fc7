/*
 * Publishes one event per virtual/child pair to a fixed topic. The headers carry an event type and
 * the virtualFederated flag that the consumer requires. The topic is created when the context is
 * created, using the configured partition count. Publishing serializes a
 * DeferredDanglingRefMessage to JSON and sends it with a blocking call.
 */
package org.talleto.federation.jfbus;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.federation.DeferredDanglingRefPublisher;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.spring.ConditionalOnProperty;
import org.talleto.spring.ContextCreationListener;
import org.jfrog.common.JsonUtils;
import org.jfrog.eventing.facade.TopicId;
import org.springframework.stereotype.Service;

/**
 * Publishes deferred federated virtual dangling-ref cleanup retry messages to {@link #DEFERRED_TOPIC}.
 * <p>
 * Each pair is published separately with message key {@code virtualRepoKey|childRepoKey}.
 * {@code FederatedVirtualDanglingRefsJfbusConsumer} consumes them and retries the cleanup.
 * </p>
 */
@Slf4j
@Service
@ConditionalOnProperty(value = "artifactory.virtual.repo.federation.enabled", havingValue = "true")
public class FederatedVirtualDanglingRefsJfbusProducer implements DeferredDanglingRefPublisher, ContextCreationListener {

    public static final TopicId DEFERRED_TOPIC = new TopicId("artifactory", "virtual-repo-ref-removal-deferred");
    /**
     * The consumer treats any message whose virtualFederated header is not exactly the string true
     * as done and skips it, so this header must stay.
     */
    private static final Map<String, String> DEFERRED_EVENT_HEADERS = Map.of(
            "type", "com.jfrog.artifactory.virtual.repoRefRemoval",
            "virtualFederated", "true");

    private final JfbusEventingService jfbusEventingService;

    public FederatedVirtualDanglingRefsJfbusProducer(JfbusEventingService jfbusEventingService) {
        this.jfbusEventingService = jfbusEventingService;
    }

    @Override
    public void onContextCreated() {
        try {
            // A failure here is logged and swallowed, so context creation continues even when the
            // topic cannot be created.
            jfbusEventingService.createTopic(DEFERRED_TOPIC, ConstantValues.virtualRepoRefRemovalJfbusTopicPartitions.getInt(), true);
        } catch (Exception e) {
            log.error("Could not create JFBus topic {}: {}", DEFERRED_TOPIC, e.getMessage(), e);
        }
    }

    /**
     * Returns true both after a successful send and when the bus is not configured. False only
     * signals a serialization or send error.
     */
    public boolean publishDanglingRefCleanupRetry(String virtualRepoKey, String childRepoKey) {
        if (!jfbusEventingService.isConfigured()) {
            log.info("JFBus is not configured; federated dangling ref deferred retry is not available for {} in {}", childRepoKey, virtualRepoKey);
            return true;
        }
        try {
            byte[] payload = serializePayload(virtualRepoKey, childRepoKey);
            // Matches the consumer's retry-counter key; repoA and childB give repoA|childB.
            String key = virtualRepoKey + "|" + childRepoKey;
            jfbusEventingService.sendEventBlocking(DEFERRED_TOPIC, key, payload, DEFERRED_EVENT_HEADERS);
            log.debug("Published federated dangling ref cleanup retry: {} in {}", childRepoKey, virtualRepoKey);
            return true;
        } catch (Exception e) {
            log.warn("Failed to publish federated dangling ref cleanup retry for {} in {}: {}", childRepoKey, virtualRepoKey, e.getMessage());
            return false;
        }
    }

    private static byte[] serializePayload(String virtualRepoKey, String childRepoKey) {
        return JsonUtils.getInstance().valueToByteArray(new DeferredDanglingRefMessage(virtualRepoKey, childRepoKey));
    }
}
