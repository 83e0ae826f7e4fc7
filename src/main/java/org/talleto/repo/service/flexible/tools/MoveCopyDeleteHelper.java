/*
 * Finishes a move step for a batch of items. On a move, folders are counted and queued in the
 * context for later removal, while source files are deleted immediately through the source
 * repository's mutable item, using a delete context flagged as triggered by move. A copy deletes
 * and queues nothing but still counts folders. A dry run logs, queues and deletes nothing. When
 * the status has no errors, the batch's file count is recorded as moved, even for a copy or a dry
 * run.
 */
package org.talleto.repo.service.flexible.tools;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoRepoPath;
import org.talleto.repo.service.flexible.MoveCopyItemInfo;
import org.talleto.repo.service.flexible.context.MoveCopyContext;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.storage.fs.MutableVfsItem;

@Slf4j
public class MoveCopyDeleteHelper {

    /**
     * If its a move operation:
     * Delete the moved files and add the folders to the context for deletion after move.
     */
    static void deleteFilesIfMove(@NonNull List<MoveCopyItemInfo> itemsInfo,
                                  @NonNull MoveCopyContext context,
                                  @NonNull MoveMultiStatusHolder status) {
        // Despite its name, this list holds only the source files, which are deleted below when
        // the operation is a move.
        List<MoveCopyItemInfo> filesToCopy = new ArrayList<>();
        for (MoveCopyItemInfo element : itemsInfo) {
            RepoRepoPath<LocalRepo<?, ?>> targetRrp = element.getTargetRrp();
            VfsItem<?> sourceItem = element.getSourceItem();
            VfsItem<?> targetItem = element.getTargetItem();

            // In a dry run every item is skipped, so this list stays empty.
            if (!context.isDryRun()) {
                if (sourceItem.isFolder()) {
                    updateLogsAndStatus(targetItem, targetRrp, status);

                    List<MoveCopyItemInfo> foldersToDelete = context.getFoldersToDelete();
                    // Folders are queued only for a move; a copy leaves the source folder in
                    // place.
                    if (!context.isCopy()) {
                        foldersToDelete.add(element);
                    }
                } else {
                    filesToCopy.add(element);
                }
            }
        }
        if (!context.isCopy()) {
            deleteFiles(filesToCopy);
        }

        // With two files and one folder in the batch and no errors, artifactsMoved receives 2; the
        // folder was already counted through folderMoved.
        if (!status.hasErrors()) {
            // after deleting of folder artifacts was not moved, for log and notifications needed to add files count
            status.artifactsMoved((int) itemsInfo.stream().filter(moveItem -> moveItem.getSourceItem().isFile()).count());
        }
    }

    private static void deleteFiles(@NonNull List<MoveCopyItemInfo> itemsToDelete) {
        itemsToDelete.forEach(value -> {
            VfsItem<ItemInfo> sourceItem = value.getSourceItem();
            RepoRepoPath<LocalRepo<?, ?>> sourceRrp = value.getSourceRrp();
            MutableVfsItem<?> mutableFsItem = sourceRrp.getRepo()
                    .getMutableFsItem(sourceItem, sourceItem.getInfo(), sourceItem.getProperties());
            // When the repository returns no mutable item, that entry is skipped without error.
            if (mutableFsItem != null) {
                RepoPath sourceRepoPath = value.getSourceRepoPath();
                DeleteContext ctx = new DeleteContext(sourceRepoPath).triggeredByMove();
                mutableFsItem.delete(ctx);
            }
        });
    }

    private static void updateLogsAndStatus(@Nullable VfsItem<?> targetItem,
                                            @NonNull RepoRepoPath<LocalRepo<?, ?>> targetRrp,
                                            @NonNull MoveMultiStatusHolder status) {
        LocalRepo<?, ?> targetRepo = targetRrp.getRepo();
        // Rebuilds the path from the LocalRepo's own key plus the path part, so the logged path
        // carries the key of the repository object itself.
        RepoPath targetRepoPath = InternalRepoPathFactory
                .create(targetRepo.getKey(), targetRrp.getRepoPath().getPath());

        // A null target item means the folder does not yet exist at the target; in both cases the
        // folder is counted once below.
        if (targetItem == null) {
            log.debug("Creating target folder {}", targetRepoPath);
        } else {
            log.debug("Target folder {} already exist", targetRepoPath);
        }
        status.folderMoved();

        log.debug("Copying folder metadata to {}", targetRepoPath);
    }
}
