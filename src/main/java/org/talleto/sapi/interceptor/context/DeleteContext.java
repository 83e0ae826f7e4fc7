package org.talleto.sapi.interceptor.context;

import org.talleto.repo.RepoPath;

/**
 * What the delete hooks learn about a delete: the deleted path and whether a move deletes the
 * source.
 */
public class DeleteContext {

    private final RepoPath repoPath;
    private boolean triggeredByMove;

    public DeleteContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    /**
     * Marks the delete as the removal of a moved item's source.
     *
     * @return this context
     */
    public DeleteContext triggeredByMove() {
        this.triggeredByMove = true;
        return this;
    }

    public boolean isTriggeredByMove() {
        return triggeredByMove;
    }
}
