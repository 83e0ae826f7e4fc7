// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.repository;

import org.talleto.common.repo.RepoInfo;

/**
 * An event on a whole repository: which repository, what it is, and what happened.
 */
public class PackageRepositoryEventContext {
    private final String repoKey;
    private final RepoInfo repoInfo;
    private final PackageRepositoryEventType eventType;

    public PackageRepositoryEventContext(String repoKey, RepoInfo repoInfo, PackageRepositoryEventType eventType) {
        this.repoKey = repoKey;
        this.repoInfo = repoInfo;
        this.eventType = eventType;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public RepoInfo getRepoInfo() {
        return repoInfo;
    }

    public PackageRepositoryEventType getEventType() {
        return eventType;
    }
}
