package org.talleto.repo.remote.interceptor;

import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Collect upstream (remote repository) outbound response headers on the remote request-response
 * interceptor path, aggregate per repository, and expose them for logging / probe diagnostics.
 */
public interface RemoteRepoOutboundHeaderAuditService {

    /**
     * Record unique header names from an upstream response.
     *
     * @param repoKey           repository key
     * @param configuredRepoUrl configured remote base URL from repository settings (best-effort for log context; may be blank)
     * @param response          upstream HTTP response
     */
    void record(String repoKey, String configuredRepoUrl, HttpResponse response);

    /**
     * Emit one INFO line per tracked repository with recorded headers and drop repositories without any
     * (used by the Quartz job).
     */
    void flush();

    /**
     * Header names recorded for a repository.
     *
     * @param repoKey repository key
     * @return unmodifiable empty set if none recorded
     */
    Set<String> getHeaderNames(String repoKey);

    /**
     * Remove repository from in-memory aggregates so a future {@link #flush()} does not log it.
     */
    void remove(String repoKey);
}
