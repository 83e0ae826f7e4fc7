/*
 * Contract used by the empty folder scan: prune takes a folder path, getQueueSize gates scanning,
 * isRepoToBePruned checks a repository key.
 */
package org.talleto.repo.cleanup;

import org.talleto.repo.RepoPath;
import org.talleto.spring.ReloadableBean;

public interface FolderPruningService extends ReloadableBean {

    void prune(RepoPath repoPath);

    boolean isRepoToBePruned(String repoKey);

    int getQueueSize();

}
