/*
 * Implements FederatedBinaryTasksService as a Spring bean that keeps no state and never runs a
 * task. Each of the five methods throws UnsupportedOperationException with one shared message.
 * Callers asking for failing tasks, replays, deletions or task info get an unchecked exception
 * instead of a result, whatever repo name or checksum they pass.
 */
package org.talleto.federation;

import jakarta.annotation.Nullable;

import java.util.Collection;

import lombok.NonNull;

import org.talleto.repo.PersistedRemoteTaskInfo;
import org.jfrog.storage.binstore.providers.base.BinariesTasksInfo;
import org.springframework.stereotype.Service;

@Service
public class DefaultFederatedBinaryTasksServiceImpl implements FederatedBinaryTasksService {
    /**
     * One message is reused by every method, so every refusal from this bean reads the same.
     */
    private static final String UNSUPPORTED_MESSAGE = "Unsupported operation: federated";

    /**
     * Limit and offset are never read; the call fails before any paging could apply, even when
     * both are null.
     */
    @Override
    public Collection<PersistedRemoteTaskInfo> getFailingTasks(@NonNull String repoName, @Nullable Integer limit,
                                                               @Nullable Integer offset) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public int replayTasks(@NonNull String repoName, @Nullable String checksumHash) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public int deleteRepoFailedTasksByBinary(@NonNull String repoName, @Nullable String checksumHash) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public void deleteAllTasksPerRepo(@NonNull String repoName) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public BinariesTasksInfo getBinariesTasksInfo(@NonNull String repoName) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }
}
