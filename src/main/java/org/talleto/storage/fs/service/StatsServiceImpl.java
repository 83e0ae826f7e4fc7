package org.talleto.storage.fs.service;

import org.springframework.stereotype.Service;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.storage.db.fs.dao.NodesDaoImpl;

/**
 * Download statistics of stored files, in the stats table (count, last time and user; remote downloads
 * apart).
 */
@Service
public class StatsServiceImpl implements StatsService {

    private final NodesDaoImpl nodesDao;

    public StatsServiceImpl(NodesDaoImpl nodesDao) {
        this.nodesDao = nodesDao;
    }

    @Override
    public void fileDownloaded(RepoPath repoPath, String downloadedBy, long downloadedTime, boolean fromAnotherArtifactory) {
        ItemInfo info = nodesDao.findItem(repoPath);
        if (info != null && !info.isFolder()) {
            nodesDao.downloaded(info.getId(), downloadedBy, downloadedTime, fromAnotherArtifactory);
        }
    }
}
