/*
 * Declares the listing, replay and removal of failed binary transfer tasks, each call scoped by
 * repository name.
 */
package org.talleto.federation;

import jakarta.annotation.Nullable;

import java.util.Collection;

import lombok.NonNull;

import org.talleto.repo.PersistedRemoteTaskInfo;
import org.jfrog.storage.binstore.providers.base.BinariesTasksInfo;

/**
 * Failed binary transfer tasks of federated repositories: listing, replay and removal.
 */
public interface FederatedBinaryTasksService {

    /**
     * Limit and offset are boxed and nullable, so a caller may leave paging unset.
     */
    Collection<PersistedRemoteTaskInfo> getFailingTasks(@NonNull String repoName, @Nullable Integer limit, @Nullable Integer offset);

    /**
     * The checksum hash may be null, unlike the repository name.
     */
    int replayTasks(@NonNull String repoName, @Nullable String checksumHash);

    int deleteRepoFailedTasksByBinary(@NonNull String repoName, @Nullable String checksumHash);

    void deleteAllTasksPerRepo(@NonNull String repoName);

    BinariesTasksInfo getBinariesTasksInfo(@NonNull String repoName);
}
