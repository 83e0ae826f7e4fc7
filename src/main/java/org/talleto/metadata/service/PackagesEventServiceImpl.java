/*
 * Publishes package index events to a single event bus topic. When the application context is
 * created, the topic is created with 15 partitions. Each send builds CloudEvents-style headers: a
 * fresh id, a created or deleted type, a source made of the service id and server id, the time,
 * schema, content type, and optional subject and package type. The caller's headers are added on
 * top, and the protobuf bytes are sent keyed by package name.
 */
package org.talleto.metadata.service;

import com.jfrog.artifactory.packageindexed.FileInfoOuterClass.FileInfo;
import com.jfrog.artifactory.packageindexed.PackageIndexEventOuterClass.PackageIndexEvent;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.eventing.facade.TopicId;
import org.springframework.stereotype.Service;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.jfbus.JfbusConstants;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.security.access.AccessService;
import org.talleto.spring.ContextCreationListener;

/**
 * Sends package index events to the package events topic of the event bus, keyed by package name, with the
 * CloudEvents headers (subject: the lead file's name, or path for a delete); the caller's headers (e.g. an event
 * type of its own) come on top.
 */
@Slf4j
@Service
public class PackagesEventServiceImpl implements PackagesEventService, ContextCreationListener {

    static final TopicId PACKAGE_EVENTS_TOPIC = new TopicId("artifactory", "artifactory-package-events");
    private static final int PACKAGE_EVENTS_TOPIC_PARTITIONS = 15;

    private final JfbusEventingService jfbusEventingService;
    private final AccessService accessService;

    public PackagesEventServiceImpl(JfbusEventingService jfbusEventingService, AccessService accessService) {
        this.jfbusEventingService = jfbusEventingService;
        this.accessService = accessService;
    }

    /**
     * A failure to create the topic is only logged, so context start-up continues.
     */
    @Override
    public void onContextCreated() {
        try {
            jfbusEventingService.createTopic(PACKAGE_EVENTS_TOPIC, PACKAGE_EVENTS_TOPIC_PARTITIONS, true);
        } catch (Exception e) {
            log.error("Could not create JFBus topic for package events: {}", PACKAGE_EVENTS_TOPIC, e);
        }
    }

    @Override
    public void sendPackageIndexEvent(String packageName, PackageIndexEvent event, Map<String, String> headers)
            throws Exception {
        Map<String, String> allHeaders = new HashMap<>();
        // Only an event carrying a create payload gets the created type; every other event is
        // typed as deleted.
        boolean create = event.hasCreatePackageIndexEvent();
        allHeaders.put(JfbusConstants.HEADER_SPEC_VERSION, "1.0");
        allHeaders.put(JfbusConstants.HEADER_ID, UUID.randomUUID().toString());
        allHeaders.put(JfbusConstants.HEADER_TYPE, create ? JfbusConstants.PACKAGE_CREATED_EVENT_TYPE
                : JfbusConstants.PACKAGE_DELETED_EVENT_TYPE);
        allHeaders.put(JfbusConstants.HEADER_SOURCE, "artifactory://"
                + accessService.getArtifactoryServiceId().getFormattedName() + "@"
                + ArtifactoryHome.get().getServerId());
        // Instant.toString gives an ISO-8601 UTC timestamp.
        allHeaders.put(JfbusConstants.HEADER_TIME, Instant.now().toString());
        allHeaders.put(JfbusConstants.HEADER_DATA_SCHEMA,
                "https://vendor.example/artifactory/schemas/package/metadatasync/v1");
        allHeaders.put(JfbusConstants.HEADER_CONTENT_TYPE, "application/octet-stream");
        // For a delete, the subject is the event's lead file path. For a create, it is the name of
        // the first file flagged as lead, or null if none is flagged. A blank subject is left out
        // of the headers.
        String subject = !create ? event.getLeadFilePath() : event.getCreatePackageIndexEvent().getFilesList()
                .stream().filter(FileInfo::getLead).findFirst().map(FileInfo::getName).orElse(null);
        if (StringUtils.isNotBlank(subject)) {
            allHeaders.put(JfbusConstants.HEADER_SUBJECT, subject);
        }
        if (StringUtils.isNotBlank(event.getRepoPackageType())) {
            allHeaders.put(JfbusConstants.HEADER_PACKAGE_TYPE, event.getRepoPackageType());
        }
        // The caller's headers are added last, so they override any built header with the same
        // name.
        allHeaders.putAll(headers);
        // The package name is the message key, so events for one package go to the same partition.
        // The send blocks, and any failure propagates to the caller.
        jfbusEventingService.sendEventBlocking(PACKAGE_EVENTS_TOPIC, packageName, event.toByteArray(), allHeaders);
    }
}
