package org.talleto.service;

import org.talleto.repo.interceptor.modle.AllowedRemoteUrlsConfig;
import org.talleto.spring.ContextCreationListener;

/**
 * Service for managing allowed remote URLs per package type.
 * <p>
 * Allowed URLs are populated from a remote allowed-remote-urls JSON file, fetched periodically.
 */
public interface ProhibitedUrlsService extends ContextCreationListener {

    /**
     * Fetch allowed remote URLs from the remote JSON file.
     * Persists to DB and syncs cache.
     * Called from scheduled task (cron).
     */
    void fetchAllowedRemoteUrls();

    /**
     * Sync allowed remote URLs from the shared DB config (HA propagation).
     * No remote fetch. Called from cluster message when another node fetched new config.
     */
    void syncAllowedRemoteUrls();

    /**
     * Get the cached allowed remote URLs config.
     * @return AllowedRemoteUrlsConfig with allowed URLs per package type, or null if not available
     */
    AllowedRemoteUrlsConfig getAllowedRemoteUrlsConfig();

}
