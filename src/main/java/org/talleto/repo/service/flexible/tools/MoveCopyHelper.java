/*
 * Runs a batch move or copy over a list of items and builds the AQL query that selects the items
 * to process. Each item is validated, optionally checked by storage interceptors, and announced to
 * the before-listeners. For a move the sources are then deleted, pending target changes are
 * reverted where needed, the storage session is saved, and the after-listeners are notified. One
 * MoveMultiStatusHolder collects warnings and errors through every step, and the context's
 * fail-fast flag decides whether a recorded problem ends the run early. The query matches a repo
 * path plus all its descendants, and at the root of a trash folder it can also skip the
 * ".evidence" folder.
 */
package org.talleto.repo.service.flexible.tools;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.exception.FatalCopyMoveException;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.model.AqlSortTypeEnum;
import org.talleto.common.ConstantValues;
import org.talleto.common.status.StatusEntry;
import org.talleto.exception.CancelException;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoRepoPath;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.interceptor.StorageInterceptors;
import org.talleto.repo.service.flexible.MoveCopyItemInfo;
import org.talleto.repo.service.flexible.context.MoveCopyContext;
import org.talleto.repo.service.flexible.listeners.MoveCopyListeners;
import org.talleto.repo.service.flexible.validators.MoveCopyValidator;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.lock.SessionLockEntry;
import org.talleto.storage.fs.session.StorageSessionHolder;
import org.talleto.util.RepoPathUtils;
import org.talleto.util.evidence.EvidenceConfigurationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MoveCopyHelper {
    private final static Logger log = LoggerFactory.getLogger(MoveCopyHelper.class);

    /**
     * Warnings stop processing just like errors, but only when fail-fast is requested.
     */
    public static boolean isErrorAndFailFast(boolean failFast, MoveMultiStatusHolder finalStatus) {
        return (finalStatus.hasWarnings() || finalStatus.hasErrors()) && failFast;
    }

    /**
     * Same warning-or-error test as isErrorAndFailFast, but it ignores the fail-fast flag.
     */
    public static boolean isError(MoveMultiStatusHolder finalStatus) {
        return finalStatus.hasWarnings() || finalStatus.hasErrors();
    }

    /**
     * Listeners are called in list order, and the status is checked after each one. With
     * fail-fast, a warning or error stops the remaining listeners, even one that was already in
     * the status before the loop; the first listener still runs. An empty listener list calls
     * nothing and throws nothing.
     */
    public static void notifyMoveCopyFiles(@NonNull List<MoveCopyItemInfo> elements, @NonNull MoveCopyContext context, @NonNull MoveMultiStatusHolder status,
                                           @NonNull List<MoveCopyListeners> moveCopyListeners, @NonNull NotifyType notifyType) {
        for (MoveCopyListeners moveCopyListener : moveCopyListeners) {
            switch (notifyType) {
                case BEFORE:
                    moveCopyListener.notifyBeforeMoveCopyFiles(elements, context, status);
                    break;
                case AFTER:
                    moveCopyListener.notifyAfterMoveCopyFiles(elements, context, status);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unknown notification type " + notifyType + ", supported types are: " + Arrays.toString(NotifyType.values()));
            }
            // Returns quietly; the caller sees the problem through the shared status.
            if (isErrorAndFailFast(context.isFailFast(), status)) {
                return;
            }
        }
    }


    /**
     * Only validators whose isInterested returns true run. The first rejection returns false, and
     * an empty or uninterested list yields true.
     */
    public static boolean validate(MoveCopyItemInfo element, MoveCopyContext context, MoveMultiStatusHolder status,
                                   List<MoveCopyValidator> moveCopyValidators) {
        for (MoveCopyValidator moveCopyValidator : moveCopyValidators) {
            if (moveCopyValidator.isInterested(element, context)) {
                boolean valid = moveCopyValidator.validate(element, status, context);
                if (!valid) {
                    return false;
                }
                // Returns true and skips the remaining validators, so the caller must find the
                // stop through shouldStopProcess, not through this result.
                if (isErrorAndFailFast(context.isFailFast(), status)) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Returns the collected status in every case. Every early return first reverts target changes
     * and saves the session, and on those paths no listeners are notified.
     */
    @NonNull
    public static MoveMultiStatusHolder validateDeleteAndSaveSession(@NonNull List<MoveCopyItemInfo> itemsInfos, @NonNull MoveCopyContext context,
                                                                     @NonNull List<MoveCopyListeners> moveCopyListeners, @NonNull List<MoveCopyValidator> validators,
                                                                     @NonNull StorageInterceptors storageInterceptors) {
        MoveMultiStatusHolder status = new MoveMultiStatusHolder();
        List<MoveCopyItemInfo> validItems = new ArrayList<>();
        List<MoveCopyItemInfo> invalidItems = new ArrayList<>();
        for (MoveCopyItemInfo element : itemsInfos) {
            // The last error is captured before validating this item so that shouldStopProcess can
            // ask the status for a cancel exception relative to it.
            StatusEntry lastError = status.getLastError();
            try {
                if (validate(element, context, status, validators)) {
                    validItems.add(element);
                } else {
                    invalidItems.add(element);
                }
            } catch (FatalCopyMoveException e) {
                revertItemsAndSave(itemsInfos);
                return status;
            }
            if (shouldStopProcess(status, context, lastError)) {
                revertOnAbort(itemsInfos, invalidItems);
                return status;
            }
        }
        //check interceptor
        if (ConstantValues.flatCopyMoveCheckCopyMoveInterceptors.getBoolean()) {
            checkCopyMoveInterceptors(validItems, invalidItems, status, storageInterceptors);
            // Here the current last error is passed, not the one captured before validation.
            if (shouldStopProcess(status, context, status.getLastError())) {
                revertOnAbort(itemsInfos, invalidItems);
                return status;
            }
        }
        //before copy/move events
        notifyMoveCopyFiles(validItems, context, status, moveCopyListeners, NotifyType.BEFORE);
        // Passes null as the last error, so the cancel check does not use a reference entry here.
        if (shouldStopProcess(status, context, null)) {
            revertOnAbort(itemsInfos, invalidItems);
            return status;
        }


        //delete the source items when moving
        MoveCopyDeleteHelper.deleteFilesIfMove(validItems, context, status);

        // The invalid items are always reverted, and a delete error reverts the valid ones too. The
        // session is still saved below, and the after-listeners still run for the valid files.
        revertItems(invalidItems);
        if (status.hasErrors()) { //on errors revert everything (valid items too)
            revertItems(validItems);
        }

        // Saves even after a revert, which persists the reverts together with any source
        // deletions.
        StorageSessionHolder.getSession().save();

        // Folders are dropped here: only items whose source is a file reach the after-listeners.
        List<MoveCopyItemInfo> files = validItems.stream()
                .filter(item -> item.getSourceItem().isFile())
                .collect(Collectors.toList());

        //after listeners are notified only on the valid files
        notifyMoveCopyFiles(files, context, status, moveCopyListeners, NotifyType.AFTER);
        return status;
    }

    /**
     * The filter has a side effect: each rejected item is also appended to invalidItems. Every
     * valid item is checked exactly once, and the removal relies on the items' equality.
     */
    static void checkCopyMoveInterceptors(List<MoveCopyItemInfo> validItems, List<MoveCopyItemInfo> invalidItems,
                                          MoveMultiStatusHolder status, StorageInterceptors storageInterceptors) {
        List<MoveCopyItemInfo> itemsToRemove = validItems.stream().filter(validItem -> isNotAllow(validItem, invalidItems, status, storageInterceptors)).toList();
        validItems.removeAll(itemsToRemove);
    }

    private static boolean isNotAllow(MoveCopyItemInfo validItem, List<MoveCopyItemInfo> invalidItems,
                                      MoveMultiStatusHolder status, StorageInterceptors storageInterceptors) {
        CopyMoveCheckResult result = storageInterceptors.checkCopyMove(validItem.getSourceItem(),
                validItem.getTargetRepoPath(), status);
        // Any result other than ALLOW counts as a rejection.
        if (result != CopyMoveCheckResult.ALLOW) {
            invalidItems.add(validItem);
            return true;
        }
        return false;
    }

    //revert the pending changes of the target items
    private static void revertItems(@NonNull List<MoveCopyItemInfo> items) {
        // Logs at warn level even when the list is empty, which happens on every normal run
        // without invalid items.
        log.warn("Reverting {} MoveCopyItems", items.size());
        items.forEach(invalidItem -> invalidItem.getMutableTargetItem().revertChanges());
    }

    /**
     * A configuration flag chooses between reverting every item and reverting only the invalid
     * ones.
     */
    private static void revertOnAbort(@NonNull List<MoveCopyItemInfo> allItems, @NonNull List<MoveCopyItemInfo> invalidItems) {
        if (ConstantValues.flatCopyMoveFullRevertOnAbort.getBoolean()) {
            revertItemsAndSave(allItems);
        } else {
            revertItemsAndSave(invalidItems);
        }
    }

    private static void revertItemsAndSave(@NonNull List<MoveCopyItemInfo> items) {
        revertItems(items);
        StorageSessionHolder.getSession().save();
    }

    /**
     * A cancel stops the run regardless of fail-fast. Because && binds tighter than ||, warnings
     * or errors stop it only when fail-fast is set.
     */
    public static boolean shouldStopProcess(MoveMultiStatusHolder status, MoveCopyContext context, StatusEntry lastError) {
        CancelException cancelException = status.getCancelException(lastError);
        return (cancelException != null) || (status.hasWarnings() || status.hasErrors()) && context.isFailFast();
    }

    public static AqlApiItem createSourceQuery(MoveCopyContext context, AqlSortTypeEnum order) {
        return createQuery(context.getSourceRepoPath(), order);
    }

    /**
     * Creates a query for the given repo path and all of its descendants, sorted by depth and item id.
     *
     * @param repoPath the root path of the query
     * @param order    the sort direction
     * @return the AQL item query
     */
    private static AqlApiItem createQuery(RepoPath repoPath, AqlSortTypeEnum order) {
        RepoPath parent = repoPath.getParent();
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        AqlApiItem query = AqlApiItem.createWithEmptyResults().filter(and);
        and.append(AqlApiItem.repo().equal(repoPath.getRepoKey()));
        if (parent == null) {
            and.append(AqlApiItem.path().matches("*"));
        } else if (parent.isRoot()) {
            //a==a.file | path=a-root.file | path==a-root/*
            AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
            AqlBase.AndClause<AqlApiItem> and1 = AqlBase.and();
            and1.append(AqlApiItem.name().equal(repoPath.getName()));
            and1.append(AqlApiItem.path().equal("."));
            or.append(and1);
            or.append(AqlApiItem.path().equal(repoPath.getName()));
            or.append(AqlApiItem.path().matches(repoPath.getName() + "/*"));
            and.append(or);
        } else {
            AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
            AqlBase.AndClause<AqlApiItem> and2 = AqlBase.and();
            and2.append(AqlApiItem.name().equal(repoPath.getName()));
            and2.append(AqlApiItem.path().equal(parent.getPath()));
            or.append(and2);
            or.append(AqlApiItem.path().equal(repoPath.getPath()));      //a/b/c==a/b/c-file
            or.append(AqlApiItem.path().matches(repoPath.getPath() + "/*")); //a/b/c/*+a/b/c/x/*
            and.append(or);
        }
        // Uses the any type so that files and folders are both returned.
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.any.signature));
        query
                .include(AqlApiItem.repoPathChecksum(), AqlApiItem.sha2(), AqlApiItem.md5Orginal(), AqlApiItem.md5Actual(),
                        AqlApiItem.sha1Orginal(), AqlApiItem.sha1Actual(), AqlApiItem.modified(),
                        AqlApiItem.modifiedBy(), AqlApiItem.createdBy(), AqlApiItem.created(), AqlApiItem.updated(), AqlApiItem.size(),
                        AqlApiItem.type(), AqlApiItem.itemId(), AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name(), AqlApiItem.type(),
                        AqlApiItem.property().key(), AqlApiItem.property().value())
                .addSortElement(AqlApiItem.depth())
                .addSortElement(AqlApiItem.itemId());

        // The evidence exclusion is appended to the same top-level AND, so it narrows all three
        // path cases.
        if (EvidenceConfigurationUtil.isEvidenceEnabled()) {
            getExcludePathClauseForEvidenceTrash(repoPath).ifPresent(and::append);
        }

        if (AqlSortTypeEnum.asc == order) {
            query.asc();
        } else {
            query.desc();
        }
        return query;
    }

    /**
     * If the target already exists, it is deleted with a move-triggered context and a fresh
     * mutable file is registered for the same path. If it does not exist, an error is recorded
     * only when the flag asks for it.
     */
    public static void overrideTargetFileIfExist(RepoRepoPath<StoringRepo> targetRrp, StoringRepo targetRepo,
                                                 MoveMultiStatusHolder status, boolean basicStatusHolderErrorLog) {
        MutableVfsItem<?> targetItem = targetRepo.getMutableFsItem(targetRrp.getRepoPath());
        if (targetItem != null) {
            log.debug("File {} already exists in target repository. Overriding.", targetRrp.getRepoPath());
            targetItem.delete(new DeleteContext(targetItem.getRepoPath()).triggeredByMove());
            reloadMutable(targetItem.getRepoPath(), targetRrp);
        } else {
            if (basicStatusHolderErrorLog) {
                status.error(String.format("Failed to create mutable item for path: %s", targetRrp.getRepoPath()), log);
            }
        }
    }

    /**
     * Order matters here: the lock entry is saved, then its write item is cleared so that
     * createOrGetFile makes a new file instead of returning the deleted one, and only then is the
     * new file stored.
     */
    private static void reloadMutable(RepoPath repoPath, RepoRepoPath<StoringRepo> targetRrp) {
        SessionLockEntry lockEntry = StorageSessionHolder.getSession().getLockEntry(repoPath);
        lockEntry.save();
        lockEntry.setWriteFsItem(null);  //allow new creation
        MutableVfsFile newMutable = targetRrp.getRepo().createOrGetFile(repoPath);
        lockEntry.setWriteFsItem(newMutable);
    }

    public enum NotifyType {
        BEFORE, AFTER
    }

    /*
    builds a clause that excludes the .evidence folder when the path is the root of a trash repo folder
     */
    @VisibleForTesting
    @NonNull
    static Optional<AqlBase.AndClause<AqlApiItem>> getExcludePathClauseForEvidenceTrash(RepoPath repoPath){
        // Non-trash paths get no extra clause.
        if (!RepoPathUtils.isTrash(repoPath)) {
            return Optional.empty();
        }

        String trashPath = repoPath.getPath();

        // A single trailing slash is stripped so that "x/" is treated as the root folder "x".
        if (trashPath.endsWith("/")) {
            trashPath = trashPath.substring(0, trashPath.length() - 1);
        }


        // Any remaining slash means the path lies below a trash root folder, so no exclusion is
        // added.
        if (trashPath.contains("/")) {
            /*
                path is deeper than the root of trash to check the exclude evidence
             */
            return Optional.empty();
        }

        // at a root trash folder, exclude the ".evidence" folder and its content
        String origRepoKey = trashPath;
        String excludePath = origRepoKey + "/.evidence";
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and(AqlApiItem.path().notEquals(excludePath),
                AqlApiItem.path().notMatches(excludePath + "/*"));
        // Also drops the ".evidence" folder entry itself, which is stored with path "x" and name
        // ".evidence".
        and.append(AqlBase.or(AqlApiItem.path().notEquals(origRepoKey), AqlApiItem.name().notEquals(".evidence")));
        return Optional.of(and);
    }
}
