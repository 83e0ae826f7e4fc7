/*
 * Publishes artifact statistics as protobuf StatsEvent messages on a fixed JFBus topic. When the
 * Spring context is created, the topic is created with 15 partitions. publishStats turns a
 * path-to-stats map into events through StatsEventConverter and sends each non-empty event keyed
 * by its first entry's repo name. sendStatsEvent copies the caller's headers, adds fixed and
 * first-entry headers, optionally traces the event as JSON, then sends the serialized bytes.
 * Failures in topic creation and in sending a single event are logged rather than thrown.
 */
package org.talleto.metadata.service;

import com.google.common.collect.Maps;
import com.google.protobuf.util.JsonFormat;
import com.jfrog.artifactory.eventapi.stats.StatsEntryOuterClass.StatsEntry;
import com.jfrog.artifactory.eventapi.stats.StatsEventOuterClass.StatsEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.leadartifact.LeadArtifactFacade;
import org.talleto.repo.RepoPath;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.fs.model.MetadataStats;
import org.jfrog.client.util.PathUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.eventing.facade.TopicId;
import org.springframework.stereotype.Service;

/**
 * Publishes StatsEvent messages to the artifactory-stats-events JFBus topic.
 */
@Slf4j
@Service
public class StatsEventService implements ContextCreationListener {

    /**
     * Used only when the topic is created in onContextCreated.
     */
    private static final int STATS_EVENTS_TOPIC_PARTITIONS = 15;

    /**
     * The same topic id is used by createTopic and sendEvent, so the topic that is created and the
     * topic that events are sent to stay the same.
     */
    private final TopicId statsTopicId = new TopicId("artifactory", "artifactory-stats-events");
    private final JfbusEventingService jfbusEventingService;
    private final LeadArtifactFacade leadArtifactFacade;
    private final RepositoryService repositoryService;

    public StatsEventService(
            JfbusEventingService jfbusEventingService,
            LeadArtifactFacade leadArtifactFacade,
            RepositoryService repositoryService) {
        this.jfbusEventingService = jfbusEventingService;
        this.leadArtifactFacade = leadArtifactFacade;
        this.repositoryService = repositoryService;
    }

    @Override
    public void onContextCreated() {
        try {
            // Errors are logged and not rethrown, so a failure here does not abort context
            // creation.
            jfbusEventingService.createTopic(statsTopicId, STATS_EVENTS_TOPIC_PARTITIONS, true);
        } catch (Exception e) {
            log.error("Could not create JFBus topic for stats events: {}", statsTopicId, e);
        }
    }

    /**
     * Converts MetadataStats entries and publishes them to the artifactory-stats-events topic.
     *
     * @param pathToStats artifact path → aggregated stats
     */
    public void publishStats(Map<RepoPath, MetadataStats> pathToStats) throws Exception {
        // The excluded package types are read on each call rather than held in a field, and are
        // passed to the converter.
        List<String> excluded = ConstantValues.jfbusExcludedPackageTypes.getList();
        List<StatsEvent> events = StatsEventConverter.toStatsEvents(pathToStats, leadArtifactFacade, repositoryService, excluded);
        for (StatsEvent event : events) {
            // Protobuf getEntries(0) throws on an empty list, so events with no entries are
            // skipped before the key is taken.
            if (event.getEntriesCount() == 0) {
                continue;
            }
            // Partition key is the repo name of the first entry
            String repoName = event.getEntries(0).getRepoName();
            // The try is per event, so one failed send does not stop the remaining events;
            // exceptions from the conversion above still propagate to the caller.
            try {
                sendStatsEvent(repoName, event, new HashMap<>());
            } catch (Exception e) {
                log.error("Failed to dispatch stats event for repo '{}' (event_id={}): {}",
                        repoName, event.getEventId(), e.getMessage(), e);
            }
        }
    }

    public void sendStatsEvent(String key, @NonNull StatsEvent statsEvent, Map<String, String> headers) throws Exception {
        // Copying leaves the caller's map unchanged, and a null map fails here with a
        // NullPointerException.
        Map<String, String> allHeaders = Maps.newHashMap(headers);
        // These headers are added after the copy, so the fixed type and dataschema values
        // overwrite any caller-supplied values with the same names.
        populateStatsHeaders(allHeaders, statsEvent);
        printEventForTracing(statsEvent);
        if (log.isDebugEnabled()) {
            log.debug("Publishing stats event id={} repo={} entries={}",
                    statsEvent.getEventId(), key, statsEvent.getEntriesCount());
        }
        // The payload is the protobuf binary encoding, and the key is whatever the caller passed,
        // which is the repo name when publishStats calls this.
        jfbusEventingService.sendEvent(statsTopicId, key, statsEvent.toByteArray(), allHeaders);
    }

    /**
     * The JSON is built only when trace logging is on, and a print failure is logged, so tracing
     * cannot stop the send.
     */
    static void printEventForTracing(StatsEvent event) {
        if (log.isTraceEnabled()) {
            try {
                log.trace(JsonFormat.printer().preservingProtoFieldNames().print(event));
            } catch (Exception e) {
                ExceptionLogUtils.debugOrWarn(log, e.getMessage(), e);
            }
        }
    }

    /**
     * Populates the JFBus message headers for a StatsEvent.
     * The subject and package type headers are derived from the first entry.
     */
    private void populateStatsHeaders(Map<String, String> headers, StatsEvent statsEvent) {
        // These two headers are set even when the event has no entries.
        headers.put("type", "com.jfrog.artifactory.stats.updated");
        headers.put("dataschema", "https://vendor.example/artifactory/schemas/stats/v1");

        // An event with no entries gets only the two fixed headers.
        if (statsEvent.getEntriesCount() == 0) {
            return;
        }
        StatsEntry first = statsEvent.getEntries(0);

        // Artifact file name, extracted from the lead file path
        String fileName = PathUtils.getFileName(first.getLeadFilePath());
        // A blank file name leaves out the subject header rather than sending an empty value.
        if (StringUtils.isNotBlank(fileName)) {
            headers.put("subject", fileName);
        }

        // The packagetype header is likewise left out when the first entry's package type is
        // blank.
        if (StringUtils.isNotBlank(first.getRepoPackageType())) {
            headers.put("packagetype", first.getRepoPackageType());
        }
    }
}
