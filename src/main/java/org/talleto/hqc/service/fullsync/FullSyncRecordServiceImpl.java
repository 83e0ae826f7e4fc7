/*
 * Deploys files into the full sync system repository and builds records describing them.
 * saveFileToSystemRepo creates the repository first if the config service does not know its key,
 * then streams the file into it and returns a FullSyncRecord. That record holds the stored name,
 * the repository key, a timestamp and the last event id. undeployFromRepo removes a file by name
 * and only logs the outcome. Deploy failures surface as FullSyncException, while undeploy failures
 * never throw.
 */
package org.talleto.hqc.service.fullsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.StatusHolder;
import org.talleto.federation.FullSyncException;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepoConfigFactory;
import org.springframework.stereotype.Component;

import static org.talleto.repo.system.SystemRepos.SystemRepoConfig.FULL_SYNC;

/**
 * Implementations of full sync record service that creates the sys repos if they are missing and
 * deploys the given files into them
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class FullSyncRecordServiceImpl implements FullSyncRecordService {
    private final SecurityService securityService;
    private final RepositoryConfigService configService;
    private final InternalRepositoryService internalRepositoryService;

    @Override
    public FullSyncRecord saveFileToSystemRepo(File file, long lastEventId, boolean addTimestamp) {
        try {
            // The repository check, naming and deploy all run inside a single
            // securityService.callAsSystem call; any exception from them, including a
            // FullSyncException from deployToRepo, is wrapped again by the catch below.
            return securityService.callAsSystem(() -> {
                validateSystemRepo();
                String fileName = file.getName();
                // One timestamp is read and used for both the name suffix and the record, so the
                // two always match even when no suffix is added.
                long timestamp = System.currentTimeMillis();
                if (addTimestamp) {
                    // The digits are appended with no separator, for example "sync.json" with
                    // timestamp 1234 becomes "sync.json1234".
                    fileName = fileName + timestamp;
                }
                deployToRepo(file, fileName);
                log.trace("File {} deployed to repo {}", fileName, "jfrog-full-sync-info");
                return new FullSyncRecord(new FullSyncFileRecord(fileName, "jfrog-full-sync-info", timestamp),
                        lastEventId);
            });
        } catch (Exception e) {
            throw new FullSyncException("Failed to save file " + file.getAbsolutePath() + " due to :", e);
        }
    }

    @Override
    public FullSyncRecord saveFileToSystemRepo(File file) {
        // Uses -1 as the last event id and no timestamp suffix, so the file keeps its own name and
        // any existing file under that name is targeted again.
        return saveFileToSystemRepo(file, -1, false);
    }

    @Override
    public void undeployFromRepo(String fileName) {
        log.trace("Trying to undeploy from full sync repo due to an error");
        // Undeploy reports errors through the status holder rather than by throwing, so a failed
        // removal is only visible in the trace log.
        BasicStatusHolder statusHolder = internalRepositoryService.undeploy(
                RepoPathFactory.create("jfrog-full-sync-info", fileName)
        );
        if (statusHolder.hasErrors()) {
            log.trace("Failed to undeploy due to: {}", statusHolder.getLastError());
        } else {
            log.trace("Undeploy from full sync repo was successful");
        }
    }

    private void validateSystemRepo() {
        // Check-then-create: the repository is built only when its key is not already configured,
        // so repeated saves do not rebuild it.
        if (!configService.exists("jfrog-full-sync-info")) {
            initSystemRepo();
        }
    }

    private void initSystemRepo() {
        log.trace("{} was not found, therefore creating it as a system repo", "jfrog-full-sync-info");
        // The factory bean is looked up from the application context at call time rather than
        // injected, and builds the repository from the FULL_SYNC system config and its own key.
        ContextHelper.get().beanForType(SystemRepoConfigFactory.class)
                .buildSystemRepo(FULL_SYNC, FULL_SYNC.getRepoKey());
    }

    private void deployToRepo(File file, String fileName) {
        // Try-with-resources closes the input stream after the deploy, even when throwIfError
        // throws.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            log.info("Deploy file {} to {}", fileName, "jfrog-full-sync-info");
            StatusHolder statusHolder = internalRepositoryService.deploy(
                    RepoPathFactory.create("jfrog-full-sync-info", fileName),
                    fileInputStream
            );
            throwIfError(statusHolder, file);
        } catch (IOException e) {
            log.error("Failed to deploy file {} due to: {}", file.getAbsolutePath(), e.getMessage());
            throw new FullSyncException("Failed to deploy file: " + file.getAbsolutePath() + " to system repo due to: ", e);
        }
    }

    private void throwIfError(StatusHolder statusHolder, File file) {
        // Checks the status holder because deploy reports failure through it instead of throwing.
        if (statusHolder.isError()) {
            log.warn("Failed to deploy the file locally", statusHolder.getException());
            throw new FullSyncException("Failed to save file " + file.getAbsolutePath() + " due to ",
                    statusHolder.getException());
        }
    }
}
