/*
 * Builds a UEM event from a UemV2PublishRequest and sends it either straight to the broker or
 * through the transactional outbox, depending on a flag read once at construction. Publish
 * failures are logged rather than thrown, so callers never see them. createTopic prefixes the
 * entity type with "mb_" under the "artifactory" namespace.
 */
package org.talleto.jfbus;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.eventing.facade.PublishOptions;
import org.jfrog.eventing.facade.TopicId;
import org.jfrog.eventing.messagebus.unified.EventPublisher;
import org.jfrog.eventing.uem.Event;
import org.jfrog.eventing.uem.EventBuilder;

/**
 * Publishes UEM v2 events to JFBus, optionally via the transactional outbox.
 * Enabled when {@code artifactory.uemv2.publisher.enabled=true} and the messagebus mode is active.
 */
@Slf4j
public class UemV2PublisherImpl implements UemV2Publisher {

    private static final String MESSAGEBUS_TOPIC_PREFIX = "mb_";

    private final EventPublisher eventPublisher;
    private final ObjectMapper objectMapper;
    private final JfbusEventingService jfbusEventingService;
    private final boolean outboxEnabled;

    public UemV2PublisherImpl(EventPublisher eventPublisher,
            ObjectMapper objectMapper,
            JfbusEventingService jfbusEventingService) {
        this.eventPublisher = eventPublisher;
        this.objectMapper = objectMapper;
        this.jfbusEventingService = jfbusEventingService;
        // The flag is read only here, so changing the setting later has no effect on an existing
        // instance.
        this.outboxEnabled = ConstantValues.jfbusUseOutboxEnabled.getBoolean();
    }

    @Override
    public void publish(UemV2PublishRequest request) {
        try {
            EventBuilder builder = Event.builder()
                    .dataMapper(objectMapper)
                    .source(request.source())
                    .type(request.type())
                    .subject(request.subject())
                    .dataSchema(request.dataSchema())
                    .data(request.data());

            // id and key are set only when the request supplies them; otherwise the builder keeps
            // its own values.
            if (request.id() != null) {
                builder.id(request.id());
            }
            if (request.partitionKeyOverride() != null) {
                builder.key(request.partitionKeyOverride());
            }
            // If either header collection is null, this throws and the catch below drops the
            // event.
            request.eventHeaders().forEach(builder::eventHeader);
            request.transportHeaders().forEach(builder::transportHeader);

            Event event = builder.build();
            // Both paths receive the same event, the default options and the request's entityType.
            if (outboxEnabled) {
                eventPublisher.publishViaOutbox(event, PublishOptions.defaults(), request.entityType());
            } else {
                eventPublisher.publish(event, PublishOptions.defaults(), request.entityType());
            }
        } catch (Exception e) {
            // Any exception, including one from building the event, is swallowed here, so a failed
            // publish leaves no trace for the caller.
            ExceptionLogUtils.debugOrError(log,
                    "UEM v2 publish failed: type='" + request.type() + "' subject='" + request.subject() + "'", e);
        }
    }

    @Override
    public void createTopic(String entityType, int partitions) {
        // For entityType "build", the topic name is "mb_build"; unlike publish, exceptions from
        // createTopic reach the caller.
        TopicId topicId = new TopicId("artifactory", MESSAGEBUS_TOPIC_PREFIX + entityType);
        jfbusEventingService.createTopic(topicId, partitions, true);
    }
}
