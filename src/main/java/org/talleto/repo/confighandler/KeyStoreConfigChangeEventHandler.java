/*
 * Declares an undeploy of a virtual repo path marked with the lock annotation.
 */
package org.talleto.repo.confighandler;

import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.common.Lock;

public interface KeyStoreConfigChangeEventHandler {
    @Lock
    void undeployRepoInTransaction(VirtualRepo virtualRepo, RepoPath repoPath);
}
