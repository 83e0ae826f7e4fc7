package org.talleto.federation;

import jakarta.ws.rs.core.Response;

import org.talleto.repo.RepoPath;
import org.jfrog.rtfs.dto.sync.FileListPageResponse;

public interface FileListTaskService {
    RepoPath getFileListPath(String repoKey);

    Response downloadFileList(RepoPath fileListRepoPath);

    /**
     * Invoked by FileListTasksJob on each scheduled run.
     */
    void activateTasks();

    /**
     * Reads a page of a file-list.
     *
     * @param repoKey  source repository key
     * @param cursor   cursor from a previous page response
     * @param pageSize requested page size (1..{@link FileListPaginationLimits#MAX_PAGE_SIZE})
     * @return the page
     */
    FileListPageResponse getFileListPage(String repoKey, String cursor, int pageSize);
}
