package org.talleto.aql.callhome;

import java.util.Map;

import lombok.Getter;

/**
 * Usage figures of remote searches, reported with the server's feature usage.
 */
@Getter
public class RemoteSearchStats {

    private final long topRemoteSearchesPerRepo;
    private final long totalRemoteSearchesInAllRepos;
    private final long totalNumberOfSearchedRepos;
    private final double avgRemoteSearchesPerRepo;
    private final Map<String, Long> responseCodeStats;

    public RemoteSearchStats(long topRemoteSearchesPerRepo, long totalRemoteSearchesInAllRepos,
            long totalNumberOfSearchedRepos, double avgRemoteSearchesPerRepo, Map<String, Long> responseCodeStats) {
        this.topRemoteSearchesPerRepo = topRemoteSearchesPerRepo;
        this.totalRemoteSearchesInAllRepos = totalRemoteSearchesInAllRepos;
        this.totalNumberOfSearchedRepos = totalNumberOfSearchedRepos;
        this.avgRemoteSearchesPerRepo = avgRemoteSearchesPerRepo;
        this.responseCodeStats = responseCodeStats;
    }
}
