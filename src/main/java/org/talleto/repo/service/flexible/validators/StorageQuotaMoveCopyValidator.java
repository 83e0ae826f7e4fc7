/*
 * Rejects a move or copy item when it would push the target repository's project over its storage
 * quota. The check is skipped for the auto-trashcan target, for targets whose project quota size
 * is -1, and for moves within one repository. Otherwise the source item's size is handed to the
 * project service, which records any violation in the status, and denial is then read back from
 * that status.
 */
package org.talleto.repo.service.flexible.validators;

import org.apache.http.HttpStatus;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.service.flexible.MoveCopyItemInfo;
import org.talleto.repo.service.flexible.context.MoveCopyContext;

/**
 * Move copy validator for validating project storage quota restriction.
 */
@SuppressWarnings("AnnotationClassLevel")
public class StorageQuotaMoveCopyValidator implements MoveCopyValidator {

    private final RepositoryService repositoryService;
    private final ProjectsService projectsService;

    public StorageQuotaMoveCopyValidator(RepositoryService repositoryService, ProjectsService projectsService) {
        this.repositoryService = repositoryService;
        this.projectsService = projectsService;
    }

    @Override
    public boolean validate(MoveCopyItemInfo element, MoveMultiStatusHolder status, MoveCopyContext context) {
        return !projectStorageQuotaDenied(status, element);
    }

    @Override
    public boolean isInterested(MoveCopyItemInfo itemInfo, MoveCopyContext context) {
        // Applies to every item; exemptions are decided inside the quota check itself.
        return true;
    }

    private boolean projectStorageQuotaDenied(MoveMultiStatusHolder status, MoveCopyItemInfo element) {

        if (shouldSkipStorageQuotaCheck(element)) {
            return false;
        }

        return willProjectQuotaExceed(status, element);
    }

    private boolean shouldSkipStorageQuotaCheck(MoveCopyItemInfo element) {
        String targetRepoKey = element.getTargetRepoPath().getRepoKey();
        // A quota size of -1 exempts the target, as does a target key equal to the source key.
        return "auto-trashcan".equals(targetRepoKey) || projectsService.getProjectQuotaSizeByRepository(targetRepoKey) == -1 ||
                targetRepoKey.equals(element.getSourceRepoPath().getRepoKey());
    }

    private boolean willProjectQuotaExceed(MoveMultiStatusHolder status, MoveCopyItemInfo element) {
        ItemInfo itemInfo = repositoryService.getItemInfo(element.getSourceRepoPath());
        // Folders contribute zero, and any non-folder item info is cast to FileInfo to read its
        // size.
        long size = itemInfo.isFolder() ? 0 : ((FileInfo) itemInfo).getSize();
        projectsService.assertProjectStorageQuota(element.getTargetRepoPath().getRepoKey(), status, size);
        // The item is denied only if the status has errors and its last error carries HTTP 413;
        // any other error code lets the item pass.
        return status.hasErrors() && status.getLastError().getStatusCode() == HttpStatus.SC_REQUEST_TOO_LONG;
    }
}
