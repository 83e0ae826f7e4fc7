/*
 * A federated repository stored like a local one, with export to and import from a directory tree
 * added. exportTo copies every file of the repository to <base>/<repoKey>/<relPath>; importFrom
 * walks <base>/<repoKey>/ and saves each regular file at the matching path through the repository
 * service. A failure on a single file is added to the settings' status holder with code 500, and
 * the remaining files are still handled.
 */
package org.talleto.repo.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.federated.FederatedRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.storage.fs.service.VfsService;

/**
 * A federated repository on this server: a local repository whose federation members are in its config.
 * This edition syncs with no member, so the federation is never active. Export writes its files under
 * {@code <base>/<repoKey>/}; import stores the files found there.
 */
@Slf4j
public class DbFederatedRepo extends DbLocalRepo<FederatedRepoDescriptor, FederatedRepoConfig> implements FederatedRepo {

    private final InternalRepositoryService repositoryService;

    public DbFederatedRepo(FederatedRepoDescriptor descriptor, FederatedRepoConfig repoConfig, VfsService vfsService,
            InternalRepositoryService repositoryService) {
        super(descriptor, repoConfig, vfsService);
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void exportTo(ExportSettings settings) {
        // Example: repo key fed and a file org/a/b.jar end up at <baseDir>/fed/org/a/b.jar.
        File base = new File(settings.getBaseDir(), getKey());
        for (ItemInfo item : vfsService.getSubtree(InternalRepoPathFactory.repoRootPath(getKey()))) {
            // Folders are skipped because createDirectories builds each file's parents as needed,
            // so empty folders are not exported.
            if (item.isFolder()) {
                continue;
            }
            File target = new File(base, item.getRelPath());
            try (InputStream in = ((VfsFile<?>) vfsService.toItem(item)).getStream()) {
                Files.createDirectories(target.getParentFile().toPath());
                // REPLACE_EXISTING lets a new export overwrite files left by an earlier one.
                Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                settings.getStatusHolder().error("Could not export " + item.getRepoPath() + ": " + e.getMessage(), 500, e, log);
            }
        }
    }

    @Override
    public void importFrom(ImportSettings settings) {
        Path base = new File(settings.getBaseDir(), getKey()).toPath();
        // A missing directory means there is nothing to import, and no error is recorded.
        if (!Files.isDirectory(base)) {
            return;
        }
        try (Stream<Path> files = Files.walk(base)) {
            // toList gathers every regular file under the base before the first save.
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Backslashes become slashes, so a Windows relative path org\a\b.jar maps to
                // org/a/b.jar in the repository.
                RepoPath repoPath = InternalRepoPathFactory.create(getKey(), base.relativize(file).toString().replace('\\', '/'));
                try (InputStream in = Files.newInputStream(file)) {
                    repositoryService.saveFileInternal(repoPath, in);
                } catch (Exception e) {
                    settings.getStatusHolder().error("Could not import " + repoPath + ": " + e.getMessage(), 500, e, log);
                }
            }
        } catch (IOException e) {
            settings.getStatusHolder().error("Could not read " + base + ": " + e.getMessage(), 500, e, log);
        }
    }
}
