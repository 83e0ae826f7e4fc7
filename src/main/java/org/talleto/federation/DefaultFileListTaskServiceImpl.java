package org.talleto.federation;

import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.repo.RepoPath;
import org.jfrog.rtfs.dto.sync.FileListPageResponse;
import org.springframework.stereotype.Service;

/**
 * File lists are made for federated repositories, which this edition does not have: there are no
 * tasks to activate and no list to serve.
 */
@Slf4j
@Service
public class DefaultFileListTaskServiceImpl implements FileListTaskService {

    @Override
    public RepoPath getFileListPath(String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public Response downloadFileList(RepoPath fileListRepoPath) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void activateTasks() {
        log.trace("Federation is off: no file list tasks to activate");
    }

    @Override
    public FileListPageResponse getFileListPage(String repoKey, String cursor, int pageSize) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    private String getUnsupportedMessage() {
        return "Unsupported operation: federated";
    }
}
