/*
 * Stores files in the "jfrog-full-sync-info" system repository and returns a record of where and
 * when each file was saved. A save runs with system privileges. It creates the repository from the
 * FULL_SYNC system config if it is missing, picks the file name, streams the content in through
 * deployToRepo, and wraps any failure in FullSyncException. Undeploy removes a file by name from
 * the same repository and only logs errors rather than throwing.
 */
package org.talleto.hqc.service.fullsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.status.StatusHolder;
import org.talleto.federation.FullSyncException;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepoConfigFactory;
import org.talleto.repo.system.SystemRepos;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class FullSyncFileServiceImpl implements FullSyncFileService {

    private final SecurityService securityService;
    private final InternalRepositoryService internalRepositoryService;

    /**
     * Only exposed through getFullSyncFileSuffix; the save path here never appends it to a name.
     */
    private static final String FULL_SYNC_FILE_SUFFIX = "_fullsync_result";

    @Override
    public FullSyncRecord saveFileToSystemRepo(File file, long lastEventId, boolean timestamp) {
        try {
            // Running as the system user keeps the existence check, repository creation and deploy
            // independent of the caller's permissions.
            return securityService.callAsSystem(() -> {
                validateSystemRepo();
                String fileName = file.getName();
                // One value serves as both the name suffix and the record timestamp, so they
                // match; e.g. "report" saved at 1234 becomes "report1234" with timestamp 1234.
                long lastUpdated = System.currentTimeMillis();
                if (timestamp) {
                    fileName = fileName + lastUpdated; // the timestamp makes the saved name distinct
                }
                deployToRepo(file, RepoPathFactory.create("jfrog-full-sync-info", fileName));
                log.trace("File {} deployed to repo {}", fileName, "jfrog-full-sync-info");
                return new FullSyncRecord(new FullSyncFileRecord(fileName, "jfrog-full-sync-info", lastUpdated), lastEventId);
            });
        } catch (Exception e) {
            // Every failure is rewrapped here, so a deploy failure reaches callers as a
            // FullSyncException nested inside another.
            throw new FullSyncException("Failed to save file " + file.getAbsolutePath() + " due to :", e);
        }
    }

    @Override
    public FullSyncRecord saveFileToSystemRepo(File file) {
        // -1 marks that no event id applies, and the file keeps its own name, so repeat saves of
        // one name target the same path.
        return saveFileToSystemRepo(file, -1, false);
    }

    @Override
    public void undeployFromRepo(String fileName) {
        log.trace("Trying to undeploy from full sync repo due to an error");
        // This is not wrapped in callAsSystem, so it runs with the caller's permissions; errors
        // are only logged and never thrown.
        BasicStatusHolder statusHolder = internalRepositoryService.undeploy(RepoPathFactory.create("jfrog-full-sync-info", fileName));
        if (statusHolder.hasErrors()) {
            log.trace("Failed to undeploy due to: {}", statusHolder.getLastError());
        } else {
            log.trace("Undeploy from full sync repo was successful");
        }
    }

    private void validateSystemRepo() {
        // Checked on every save, so a repository removed between saves is rebuilt on the next one.
        if (!internalRepositoryService.existsByRepoKey("jfrog-full-sync-info")) {
           initSystemRepo();
        }
    }

    private void initSystemRepo() {
        log.trace("{} was not found, therefore creating it as a system repo", "jfrog-full-sync-info");
        ContextHelper.get().beanForType(SystemRepoConfigFactory.class)
                .buildSystemRepo(SystemRepos.SystemRepoConfig.FULL_SYNC, SystemRepos.SystemRepoConfig.FULL_SYNC.getRepoKey());
    }

    @Override
    public void deployToRepo(File fileToDeploy, RepoPath path) {
        // try-with-resources closes the stream whether deploy succeeds, reports an error or
        // throws.
        try (FileInputStream inputStream = new FileInputStream(fileToDeploy)) {
            log.info("Deploy file {} to {}", path.getName(), path.getRepoKey());
            StatusHolder internalResponse = internalRepositoryService.deploy(path, inputStream);
            // FullSyncException is unchecked, so it is not an IOException and passes the catch
            // below unchanged.
            throwIfError(internalResponse, fileToDeploy);
        } catch (IOException e) {
            log.error("Failed to deploy file {} due to: {}", fileToDeploy.getAbsolutePath(), e.getMessage());
            throw new FullSyncException("Failed to deploy file: " + fileToDeploy.getAbsolutePath() + " to system repo due to: ", e);
        }
    }

    @Override
    public String getFullSyncFileSuffix() {
        return FULL_SYNC_FILE_SUFFIX;
    }

    private void throwIfError(StatusHolder statusHolder, File file) {
        // The status's exception becomes the cause of the thrown FullSyncException.
        if (statusHolder.isError()) {
            log.warn("Failed to deploy the file locally", statusHolder.getException());
            throw new FullSyncException("Failed to save file " + file.getAbsolutePath() + " due to ", statusHolder.getException());
        }
    }

}
