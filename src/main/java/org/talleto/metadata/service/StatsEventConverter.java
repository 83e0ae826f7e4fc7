/*
 * Converts a map of path-to-download-stats into protobuf stats events, one per repository key.
 * toStatsEvents skips entries with no stats, paths that are not lead artifacts, repositories with
 * no descriptor or type, and excluded package types. Each remaining path becomes one entry in its
 * repository's event. An empty or fully filtered input gives an empty list.
 */
package org.talleto.metadata.service;

import com.jfrog.artifactory.eventapi.stats.StatsEntryOuterClass.StatsEntry;
import com.jfrog.artifactory.eventapi.stats.StatsEventOuterClass.StatsEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.leadartifact.LeadArtifactFacade;
import org.talleto.repo.RepoPath;
import org.talleto.storage.db.fs.model.MetadataStats;

/**
 * Turns download statistics of lead files into stats events: one event per repository, one entry per lead
 * file.
 */
@Slf4j
final class StatsEventConverter {

    /**
     * Only the static method is used, so the class is never instantiated.
     */
    private StatsEventConverter() {
    }

    /**
     * @param excludedPackageTypes package types (case-insensitive) whose statistics are not sent
     */
    static List<StatsEvent> toStatsEvents(Map<RepoPath, MetadataStats> pathToStats,
            LeadArtifactFacade leadArtifactFacade, RepositoryService repositoryService,
            List<String> excludedPackageTypes) {
        // The linked map keeps the events in the order each repository is first met in the input
        // map's iteration.
        Map<String, StatsEvent.Builder> eventsByRepo = new LinkedHashMap<>();
        // The time is read once, so every event from one call carries the same timestamp.
        long now = System.currentTimeMillis();
        for (Map.Entry<RepoPath, MetadataStats> entry : pathToStats.entrySet()) {
            RepoPath repoPath = entry.getKey();
            MetadataStats stats = entry.getValue();
            if (stats == null || !leadArtifactFacade.isLeadArtifact(repoPath)) {
                continue;
            }
            LocalRepoDescriptor descriptor = repositoryService.localFederatedOrCachedRepoDescriptorByKey(
                    repoPath.getRepoKey());
            // A key with no descriptor, or a descriptor with no type, has no package type to
            // report, so the entry is skipped.
            if (descriptor == null || descriptor.getType() == null) {
                log.debug("No local repository for stats of {}", repoPath);
                continue;
            }
            String packageType = descriptor.getType().getType();
            // Excluded names are trimmed and compared ignoring case, so " Maven " excludes
            // "maven". A null list excludes nothing.
            if (excludedPackageTypes != null && excludedPackageTypes.stream()
                    .anyMatch(excluded -> StringUtils.equalsIgnoreCase(StringUtils.trim(excluded), packageType))) {
                continue;
            }
            StatsEntry.Builder statsEntry = StatsEntry.newBuilder()
                    .setRepoName(repoPath.getRepoKey())
                    .setRepoPackageType(packageType)
                    .setLeadFilePath(repoPath.getPath())
                    .setDownloadCount(stats.getDownloadCount())
                    .setLastDownloaded(stats.getLastDownloaded());
            // The optional field is only set when present, because generated protobuf setters
            // reject null.
            if (stats.getLastDownloadedBy() != null) {
                statsEntry.setLastDownloadedBy(stats.getLastDownloadedBy());
            }
            // The first entry for a repository creates its builder with a random event id and the
            // shared timestamp; later entries for the same repository are appended to it.
            eventsByRepo.computeIfAbsent(repoPath.getRepoKey(), repo -> StatsEvent.newBuilder()
                            .setEventId(UUID.randomUUID().toString())
                            .setTimestamp(now))
                    .addEntries(statsEntry);
        }
        List<StatsEvent> events = new ArrayList<>();
        eventsByRepo.values().forEach(builder -> events.add(builder.build()));
        return events;
    }
}
