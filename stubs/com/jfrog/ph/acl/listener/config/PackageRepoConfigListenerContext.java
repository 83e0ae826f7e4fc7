// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.config;

import java.util.Set;
import org.talleto.common.repo.RepoInfo;

/**
 * A repository configuration change: which repository, what it is, the kind of change and, for
 * updates, which tracked settings changed.
 */
public class PackageRepoConfigListenerContext {
    private final String repoKey;
    private final RepoInfo repoInfo;
    private final PackageConfigChangedEventType eventType;
    private final Set<RepoConfigChangeType> repoConfigChanges;

    public PackageRepoConfigListenerContext(String repoKey, RepoInfo repoInfo, PackageConfigChangedEventType eventType,
                                            Set<RepoConfigChangeType> repoConfigChanges) {
        this.repoKey = repoKey;
        this.repoInfo = repoInfo;
        this.eventType = eventType;
        this.repoConfigChanges = repoConfigChanges;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public RepoInfo getRepoInfo() {
        return repoInfo;
    }

    public PackageConfigChangedEventType getEventType() {
        return eventType;
    }

    public Set<RepoConfigChangeType> getRepoConfigChanges() {
        return repoConfigChanges;
    }
}
