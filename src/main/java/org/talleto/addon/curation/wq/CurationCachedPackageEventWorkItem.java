/*
 * Work item that carries the remote repository configuration and repo path of a cached-package
 * event for the curation events queue.
 */
package org.talleto.addon.curation.wq;

import jakarta.annotation.Nonnull;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.workqueue.WorkItem;

@Getter
@EqualsAndHashCode(callSuper = false)
public class CurationCachedPackageEventWorkItem extends WorkItem {
    private RemoteRepoConfig remoteRepoConfig;
    private RepoPath repoPath;

    @ConstructorProperties({"remoteRepoConfig", "repoPath"})
    public CurationCachedPackageEventWorkItem(RemoteRepoConfig remoteRepoConfig, RepoPath repoPath) {
        this.remoteRepoConfig = remoteRepoConfig;
        this.repoPath = repoPath;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoPath.toPath();
    }
}
