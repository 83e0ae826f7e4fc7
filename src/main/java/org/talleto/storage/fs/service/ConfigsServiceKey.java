/*
 * Lists the well-known configuration entries, each with the string it is stored under, so callers
 * pass a key instead of a raw name.
 */
package org.talleto.storage.fs.service;

/**
 * The well-known entries of the configs table, each with its stored name.
 */
public enum ConfigsServiceKey {
    ARTIFACTORY_SERVICE_ID("artifactory.service.id"),
    ARTIFACTORY_QUERY_RATE_LIMITER("artifactory.query.rate.limiter"),
    ARTIFACTORY_REQUEST_RATE_LIMITER("artifactory.request.rate.limiter"),
    ARTIFACTORY_REQUEST_RATE_LIMITER_V2("artifactory.request.rate.limiter.v2"),
    ARTIFACTORY_LOAD_HEALER_MODE("artifactory.load.healer.mode"),
    ARTIFACTORY_EMPTY_FOLDER_SCAN_START_NODE_ID("artifactory.empty.folder.scan.start.node.id"),
    INBOUND_REQUEST_GUARD_TRIGGERS("artifactory.inbound.request.guard.triggers"),
    STORAGE_CHECKSUM_REPLICATION("artifactory.storage.checksum.replication"),
    PACKAGES_ALLOWED_REMOTE_URLS("artifactory.packages.allowed.remote.urls"),
    REMOTE_REPO_OFFLINE_TRIGGERS("artifactory.remote.repo.offline.triggers"),
    REMOTE_REPO_OFFLINE_MARKED_REPOS("artifactory.remote.repo.offline.marked.repos");

    /**
     * The constant's own name is not stored; renaming a constant keeps its entry, while changing
     * this string points the key at a different entry.
     */
    private final String keyName;

    ConfigsServiceKey(String keyName) {
        this.keyName = keyName;
    }

    /**
     * @return the entry's name in the configs table
     */
    public String getKeyName() {
        return keyName;
    }
}
