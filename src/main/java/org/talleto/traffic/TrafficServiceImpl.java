package org.talleto.traffic;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.traffic.context.TrafficContext;
import org.talleto.traffic.context.TrafficContextThreadLocal;
import org.talleto.traffic.stats.RepoTrafficStatsService;

/**
 * Completes a traffic entry with the repository it was served from (read from its repo path) and the one the
 * request came in through (from the thread's traffic context, else the same repository), writes it as one line
 * of the traffic log (the logger named {@code TRAFFIC}, fields separated by '|') and counts it in the repository
 * traffic statistics.
 */
@Service
@RequiredArgsConstructor
public class TrafficServiceImpl implements TrafficService {

    private static final Logger trafficLog = LoggerFactory.getLogger("TRAFFIC");

    private final RepositoryService repositoryService;
    private final RepoTrafficStatsService repoTrafficStatsService;

    @Override
    public void handleTrafficEntry(TrafficEntry entry) {
        String repoKey = entry.getRepoKey() != null ? entry.getRepoKey() : RepoPathFactory.create(entry.getRepoPath()).getRepoKey();
        RepoConfig repo = repositoryService.repoConfigByKey(repoKey);
        TrafficContext context = TrafficContextThreadLocal.getTrafficContext();
        boolean hasOrigin = context != null && context.getOriginRepoKey() != null;
        RepoConfig origin = hasOrigin ? context.getOriginRepoConfig() : repo;
        TrafficEntry complete = TrafficEntry.builder().action(entry.getAction()).actor(entry.getActor())
                .redirectTarget(entry.getRedirectTarget()).userAddress(entry.getUserAddress()).repoPath(entry.getRepoPath())
                .repoKey(repoKey).repoType(entry.getRepoType() != null ? entry.getRepoType() : repoTypeOf(repo))
                .packageType(entry.getPackageType() != null ? entry.getPackageType() : packageTypeOf(repo))
                .originRepoKey(entry.getOriginRepoKey() != null ? entry.getOriginRepoKey() : hasOrigin ? context.getOriginRepoKey() : repoKey)
                .originRepoType(entry.getOriginRepoType() != null ? entry.getOriginRepoType() : repoTypeOf(origin))
                .originPackageType(entry.getOriginPackageType() != null ? entry.getOriginPackageType() : packageTypeOf(origin))
                .size(entry.getSize()).requestedSize(entry.getRequestedSize()).transferredSize(entry.getTransferredSize())
                .build();
        trafficLog.info("{}|{}|{}|{}|{}|{}|{}|{}|{}", complete.getAction(), complete.getActor(),
                complete.getRedirectTarget(), complete.getUserAddress(), complete.getRepoPath(), complete.getOriginRepoKey(),
                complete.getSize(), complete.getRequestedSize(), complete.getTransferredSize());
        repoTrafficStatsService.recordTrafficEntry(complete);
    }

    private static String repoTypeOf(RepoConfig config) {
        return config == null ? null : config.getRepoType().typeNameLowercase();
    }

    private static String packageTypeOf(RepoConfig config) {
        return config == null || config.getPackageType() == null ? null : config.getPackageType().getType();
    }
}
