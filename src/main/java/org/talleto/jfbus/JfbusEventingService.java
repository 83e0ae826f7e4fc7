/*
 * Sends package events to the event bus and consumes its topics through an optional eventing
 * facade, which is empty when the bus configuration is switched off. Every method that creates a
 * topic, sends or consumes checks the facade first; when it is absent, the method does nothing,
 * and consumeTopic returns false. Static helpers decide, per repository package type, whether the
 * bus is OFF, SHADOW or ACTIVE. Types outside a configured supported list are always OFF, and all
 * other types take the globally configured mode. sendArtifactEvent adds generated metadata headers
 * to the caller's headers, then serialises and produces the event.
 */
package org.talleto.jfbus;

import com.google.common.collect.Maps;
import com.jfrog.artifactory.packageindexed.FileInfoOuterClass.FileInfo;
import com.jfrog.artifactory.packageindexed.PackageIndexEventOuterClass.PackageIndexEvent;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.async.Async;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.security.access.AccessService;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.eventing.facade.ConsumeOptions;
import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.MessageBatch;
import org.jfrog.eventing.facade.TopicId;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class JfbusEventingService {

    public enum JfbusOperationMode {
        OFF,
        SHADOW,
        ACTIVE
    }

    /**
     * Parsed once, at class initialisation, from a comma-separated setting. Blank entries are
     * skipped and the rest are trimmed, so "A, ,B" yields {A, B}. An unrecognised entry throws,
     * and class initialisation fails.
     */
    private static final Set<RepoType> jfbusSupportedPkgTypes = getJfbusSupportedPkgTypes(ConstantValues.jfbusSupportedPackageTypes.getString());
    private final AccessService accessService;
    private final ArtifactoryHome artifactoryHome;
    private final Optional<EventingFacade> eventingClient;

    /**
     * The facade is optional because its bean exists only when the bus mode is not OFF. The access
     * service and the home are taken from the application context.
     */
    public JfbusEventingService(Optional<EventingFacade> eventingClient) {
        this.eventingClient = eventingClient;
        this.accessService = ContextHelper.get().beanForType(AccessService.class);
        this.artifactoryHome = ContextHelper.get().getArtifactoryHome();
    }

    public static JfbusOperationMode getOperationMode(RepoConfig repo) {
        return JfbusEventingService.getOperationMode(repo.getPackageType());
    }

    public static JfbusOperationMode getOperationMode(@NonNull String repoType) {
        // The type string is upper-cased before the lookup. Any exception inside, from an unknown
        // type or from an unrecognised configured mode value, ends in OFF with a warning instead
        // of propagating.
        try {
            return getOperationMode(RepoType.fromTypeOrThrow(repoType.toUpperCase()));
        } catch (Exception e) {
            log.warn("Could not determine RepoType from type string '{}', JFBus mode set to OFF", repoType);
            return JfbusOperationMode.OFF;
        }
    }

    private static JfbusOperationMode getOperationMode(@NonNull RepoType repoType) {
        // Only listed types can be SHADOW or ACTIVE, so an empty supported list turns the bus off
        // for every type.
        if (!jfbusSupportedPkgTypes.contains(repoType)) {
            log.debug("RepoType type {} is not supported by JFBus, JFBus mode set to OFF", repoType);
            return JfbusOperationMode.OFF;
        }
        // The global mode string is fetched on each call and must match an enum constant name
        // exactly, such as "SHADOW". Anything else throws IllegalArgumentException.
        return JfbusOperationMode.valueOf(ConstantValues.jfbusOperationMode.getString());
    }

    private static Set<RepoType> getJfbusSupportedPkgTypes(String types) {
        if (StringUtils.isNotBlank(types)) {
            return Arrays.stream(types.split(","))
                    .filter(StringUtils::isNotBlank)
                    .map(item -> RepoType.fromTypeOrThrow(StringUtils.trim(item)))
                    .collect(Collectors.toSet());
        }
        return Set.of();
    }

    /**
     * True when the event bus client is configured (the working mode is not OFF).
     */
    public boolean isConfigured() {
        return eventingClient.isPresent();
    }

    /**
     * Creates the topic on the event bus; without a configured client this does nothing.
     */
    public void createTopic(TopicId topicId, int partitions, boolean ignoreIfExists) {
        if (eventingClient.isEmpty()) {
            log.debug("JFBus Eventing client is not configured, skipping creation of topic {}", topicId);
            return;
        }
        eventingClient.get().createTopic(topicId, partitions, ignoreIfExists);
        log.debug("JFBus topic {} ready with {} partitions", topicId, partitions);
    }

    /**
     * Sends the payload to the topic without waiting for the broker; a failure to hand it over is thrown, a later
     * failure is logged. Without a configured client this does nothing.
     */
    public void sendEvent(TopicId topicId, String key, byte[] payload, Map<String, String> headers) {
        if (eventingClient.isEmpty()) {
            log.debug("JFBus Eventing client is not configured, skipping sending event to topic {}", topicId);
            return;
        }
        // produce takes a list, so the message goes as a batch of one. The returned future is not
        // awaited here, and the callback only looks at the failure.
        eventingClient.get().produce(List.of(toMessage(key, payload, headers)), topicId)
                .whenComplete((result, e) -> {
                    if (e != null) {
                        ExceptionLogUtils.debugOrError(log, "JFBus Service Failed to send event to topic " + topicId + " key: " + key, e);
                    }
                });
    }

    /**
     * Sends the payload to the topic and waits until the broker took it. Without a configured client this does
     * nothing.
     *
     * @throws Exception if sending failed
     */
    public void sendEventBlocking(TopicId topicId, String key, byte[] payload, Map<String, String> headers)
            throws Exception {
        if (eventingClient.isEmpty()) {
            log.debug("JFBus Eventing client is not configured, skipping sending event to topic {}", topicId);
            return;
        }
        // get() blocks the caller until the broker completes the future. A failure arrives wrapped
        // in an ExecutionException, and an interruption arrives as InterruptedException.
        eventingClient.get().produce(List.of(toMessage(key, payload, headers)), topicId).get();
        log.debug("Sent JFBus event to topic {} with key {}", topicId, key);
    }

    /**
     * Consumes the topic with the subscription, handing each batch to the handler, until the subscription ends.
     *
     * @return false if the event bus client is not configured (nothing was consumed)
     * @throws InterruptedException when the consuming thread is interrupted
     */
    public boolean consumeTopic(TopicId topicId, String subscription, ConsumeOptions options,
            Consumer<MessageBatch> handler) throws InterruptedException {
        if (eventingClient.isEmpty()) {
            // Returning before any topic access lets callers tell a skipped consume from one that
            // ran.
            return false;
        }
        eventingClient.get().consume(topicId, subscription, options, handler);
        return true;
    }

    private static Message toMessage(String key, byte[] payload, Map<String, String> headers) {
        return Message.builder()
                .key(key)
                .headers(headers)
                .payload(payload)
                .build();
    }

    @Async
    public void sendArtifactEvent(
            TopicId topicId,
            String key,
            PackageIndexEvent packageIndexEvent,
            Map<String, String> headers
    ) throws Exception {
        if (eventingClient.isEmpty()) {
            log.debug("JFBus Eventing client is not configured, skipping sending event to topic {}", topicId);
            return;
        }
        try {
            // The caller's headers are copied into a new mutable map, so the caller's map is never
            // changed. The generated headers that are always set overwrite any caller value with
            // the same name.
            Map<String, String> allHeaders = Maps.newHashMap(headers);
            populateHeadersForSendingEvent(allHeaders, packageIndexEvent);
            if (log.isTraceEnabled()) {
                log.trace("JFBus event headers for topic {}: {}", topicId, allHeaders);
            }
            Message message = Message.builder()
                    .key(key)
                    .headers(allHeaders)
                    .payload(packageIndexEvent.toByteArray())
                    .build();

            // This waits for the broker's acknowledgement. Any failure in building headers,
            // serialising or producing is logged and then rethrown unchanged by the catch below.
            eventingClient.get().produce(List.of(message), topicId).get();
            log.debug("Sent JFBus event to topic {} with key {}", topicId, key);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "JFBus Service Failed to send event to topic " + topicId + " key: " + key, e);
            throw e;
        }
    }

    private void populateHeadersForSendingEvent(Map<String, String> headers, PackageIndexEvent packageIndexEvent) {
        // Subject and package type are added only when they are non-blank. The other headers are
        // set on every call, so each send of the same event gets a fresh id and timestamp.
        String eventLeadFileName = getEventLeadFileName(packageIndexEvent);
        if (StringUtils.isNotBlank(eventLeadFileName)) {
            headers.put(JfbusConstants.HEADER_SUBJECT, eventLeadFileName);
        }

        String packageType = getPackageTypeFromEvent(packageIndexEvent);
        if (StringUtils.isNotBlank(packageType)) {
            headers.put(JfbusConstants.HEADER_PACKAGE_TYPE, packageType);
        }

        headers.put(JfbusConstants.HEADER_SPEC_VERSION, "1.0");
        headers.put(JfbusConstants.HEADER_ID, String.valueOf(UUID.randomUUID()));
        // An event with a create payload is typed as created. Anything else, including an event
        // with neither payload, is typed as deleted.
        headers.put(JfbusConstants.HEADER_TYPE, packageIndexEvent.hasCreatePackageIndexEvent() ?
                JfbusConstants.PACKAGE_CREATED_EVENT_TYPE :
                JfbusConstants.PACKAGE_DELETED_EVENT_TYPE);
        headers.put(JfbusConstants.HEADER_SOURCE, buildSourceHeader());
        // An RFC 3339 timestamp in UTC, as CloudEvents 1.0 asks.
        headers.put(JfbusConstants.HEADER_TIME, Instant.now().toString());
        headers.put(JfbusConstants.HEADER_DATA_SCHEMA, "https://vendor.example/artifactory/schemas/package/metadatasync/v1");
        // The payload is the serialised protobuf bytes, so the content type is a generic binary
        // one.
        headers.put(JfbusConstants.HEADER_CONTENT_TYPE, "application/octet-stream");
    }

    private String getPackageTypeFromEvent(PackageIndexEvent packageIndexEvent) {
        // Both payload kinds read the package type from the outer event. An event with neither
        // payload, or any exception (logged at debug), yields an empty string, which the caller
        // then skips.
        try {
            if (packageIndexEvent.hasCreatePackageIndexEvent()) {
                return packageIndexEvent.getRepoPackageType();
            } else if (packageIndexEvent.hasDeletePackageIndexEvent()) {
                return packageIndexEvent.getRepoPackageType();
            }
            return "";
        } catch (Exception e) {
            log.debug("Could not extract package type from PackageIndexEvent", e);
            return "";
        }
    }

    private String getEventLeadFileName(PackageIndexEvent packageIndexEvent) {
        try {
            if (packageIndexEvent.hasCreatePackageIndexEvent()) {
                // For a create payload, the subject is the name of the first file in list order
                // that is flagged as lead; with no lead file, it is empty.
                Optional<FileInfo> leadFile = packageIndexEvent.getCreatePackageIndexEvent().getFilesList().stream().filter(FileInfo::getLead).findFirst();
                if (leadFile.isPresent()) {
                    return leadFile.get().getName();
                }
                return "";
            } else if (packageIndexEvent.hasDeletePackageIndexEvent()) {
                // For a delete payload, the lead file path comes from the outer event, not from a
                // file list.
                return packageIndexEvent.getLeadFilePath();
            }
            return "";
        } catch (Exception e) {
            log.debug("Could not extract lead file path from PackageIndexEvent", e);
            return "";
        }
    }

    private String buildSourceHeader() {
        return "artifactory://" + accessService.getArtifactoryServiceId().getFormattedName()
                + "@" + artifactoryHome.getServerId();
    }
}
