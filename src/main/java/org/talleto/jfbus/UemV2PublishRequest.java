package org.talleto.jfbus;

import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * A unified event to publish.
 *
 * @param entityType           the entity the event is about; selects the topic ({@code mb_<entityType>})
 * @param source               the CloudEvents source
 * @param type                 the CloudEvents type
 * @param subject              the CloudEvents subject (also the partition key unless overridden)
 * @param dataSchema           the schema URI of the data
 * @param data                 the event data, written as JSON
 * @param id                   the event id; generated when null
 * @param partitionKeyOverride the partition key instead of the subject, may be null
 * @param eventHeaders         headers that belong to the event
 * @param transportHeaders     headers for the transport only
 */
public record UemV2PublishRequest(String entityType,
                                  String source,
                                  String type,
                                  String subject,
                                  String dataSchema,
                                  Object data,
                                  @Nullable String id,
                                  @Nullable String partitionKeyOverride,
                                  Map<String, String> eventHeaders,
                                  Map<String, String> transportHeaders) {

    public UemV2PublishRequest {
        eventHeaders = eventHeaders == null ? Map.of() : Map.copyOf(eventHeaders);
        transportHeaders = transportHeaders == null ? Map.of() : Map.copyOf(transportHeaders);
    }
}
