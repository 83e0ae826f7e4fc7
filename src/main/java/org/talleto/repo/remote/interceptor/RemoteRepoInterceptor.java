package org.talleto.repo.remote.interceptor;

import jakarta.annotation.Nullable;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;

/**
 * Hooks around the requests that remote repositories send to their upstream URL. Every bean of
 * this type is called; each hook does nothing unless overridden.
 */
public interface RemoteRepoInterceptor {

    /**
     * @return false to refuse downloading the path from the remote repository's upstream
     */
    default boolean isRemoteDownloadAllowed(RemoteRepoConfig repoConfig, RepoPath remoteRepoPath) {
        return true;
    }

    /**
     * Called just before a request goes out; may add headers to the outgoing request.
     *
     * @param incomingRequest the client request that caused the call, null for internal calls
     * @param headers         the headers of the incoming request
     */
    default void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, @Nullable Request incomingRequest,
            HeadersMultiMap headers, RepoPath repoPath) {
    }

    /**
     * Called after a resource was downloaded from upstream and stored.
     */
    default void afterRemoteDownload(RepoResource remoteResource) throws RepoRejectException {
    }
}
