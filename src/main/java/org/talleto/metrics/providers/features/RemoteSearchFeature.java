/*
 * Reports remote search statistics gathered by AqlStatsCollectionService and resets them after
 * each report. getFeature passes the per-repo search counts and the response-code counters to
 * calcRemoteSearchStats and stores the resulting RemoteSearchStats as one attribute. It then calls
 * clearStats, so the next report starts from cleared counters.
 */
package org.talleto.metrics.providers.features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.talleto.api.callhome.FeatureGroup;
import org.talleto.aql.AqlStatsCollectionService;
import org.talleto.aql.callhome.RemoteSearchStats;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Call home feature group reporting remote search statistics.
 */
@Component
public class RemoteSearchFeature implements CallHomeFeature {
    private final AqlStatsCollectionService aqlStatsCollectionService;

    @Autowired
    public RemoteSearchFeature(AqlStatsCollectionService aqlStatsCollectionService) {
        this.aqlStatsCollectionService = aqlStatsCollectionService;
    }

    @Override
    public FeatureGroup getFeature() {
        FeatureGroup remoteSearchFeature = new FeatureGroup("remote_search");
        remoteSearchFeature.addFeatureAttribute("statistics",
                calcRemoteSearchStats(aqlStatsCollectionService.getRemoteSearchesPerRepo().asMap(),
                        aqlStatsCollectionService.getResponseCodeStats()));
        // Cleared only after the counter values have been read into the stats object.
        aqlStatsCollectionService.clearStats();
        return remoteSearchFeature;
    }

    RemoteSearchStats calcRemoteSearchStats(Map<String, AtomicLong> remoteSearchesPerRepo, Map<String, AtomicLong> responseCodeStats) {

        // Largest count for a single repo, or 0 when no repo was searched.
        long topRemoteSearchesPerRepo = remoteSearchesPerRepo.values()
                .stream()
                .mapToLong(AtomicLong::get)
                .max()
                .orElse(0L);

        long totalRemoteSearchesInAllRepos = remoteSearchesPerRepo.values()
                .stream()
                .mapToLong(AtomicLong::get)
                .sum();

        long totalNumberOfSearchedRepos = remoteSearchesPerRepo.keySet().size();
        // Mean per searched repo: counts 4 and 2 give 6 over 2 repos, so 3.0, and an empty map
        // gives 0 instead of dividing by zero.
        double AvgRemoteSearchesPerRepo = totalNumberOfSearchedRepos != 0
                ? (double) totalRemoteSearchesInAllRepos / totalNumberOfSearchedRepos
                : 0;

        // Copies the current values into plain longs, so the returned stats do not hold the live
        // AtomicLong counters.
        HashMap<String, Long> responseCodeStatsCopy = new HashMap<>();
        responseCodeStats.forEach((k, v) -> responseCodeStatsCopy.put(k, v.get()));

        return new RemoteSearchStats(
                topRemoteSearchesPerRepo,
                totalRemoteSearchesInAllRepos,
                totalNumberOfSearchedRepos,
                AvgRemoteSearchesPerRepo,
                responseCodeStatsCopy
        );
    }

}
