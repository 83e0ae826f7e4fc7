/*
 * Adds doPrune, the pass FolderPruningJob runs under the low-priority rate limiter.
 */
package org.talleto.repo.cleanup;

public interface InternalFolderPruningService extends FolderPruningService {

    void doPrune();

}
