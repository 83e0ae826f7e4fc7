/*
 * Forwards package download notifications to the storage stats service, turning the repo key and
 * path into a repo path via RepoPathFactory. The downloader, time and remote flag pass through
 * unchanged. The constructor selects the "statsServiceImpl" bean by qualifier.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.service.PackageStatsService;

import lombok.extern.slf4j.Slf4j;

import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.fs.service.StatsService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PackageStatsServiceImpl implements PackageStatsService {

    private final StatsService statsService;

    public PackageStatsServiceImpl(@Qualifier("statsServiceImpl") StatsService statsService) {
        this.statsService = statsService;
    }

    @Override
    public void fileDownloaded(String repoKey, String path, String downloadedBy, long downloadedTime, boolean fromAnotherArtifactory) {
        statsService.fileDownloaded(RepoPathFactory.create(repoKey, path), downloadedBy, downloadedTime, fromAnotherArtifactory);
    }
}
