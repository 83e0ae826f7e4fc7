/*
 * Declares the internal move/copy service contract: running a move or copy over a bulk of items,
 * and deleting a source root folder. Both methods carry the @Lock annotation.
 */
package org.talleto.repo.service.flexible.interfaces;

import lombok.NonNull;

import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoRepoPath;
import org.talleto.repo.service.flexible.BulkProvider;
import org.talleto.repo.service.flexible.context.MoveCopyContext;
import org.talleto.sapi.common.Lock;

public interface FlatMoveCopyServiceInternal {

    @Lock
    MoveMultiStatusHolder executeMoveCopyOnBulk(BulkProvider bulkProvider, MoveCopyContext context);

    /**
     * Returns nothing and instead records its outcome in the status holder the caller passes in.
     */
    @Lock
    void executeDeleteRootDir(@NonNull RepoRepoPath<LocalRepo<LocalRepoDescriptor, LocalRepoConfig>> sourceRrp,
                              MoveCopyContext context, MoveMultiStatusHolder status);
}
