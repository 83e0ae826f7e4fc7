/*
 * Base for storage interceptors that act only on build-info JSON files. shouldTakeAction accepts
 * an item only if four things hold: it is a file, its name has a json extension, its repository's
 * local or federated config has the BuildInfo package type, and the path is not an evidence path.
 * Subclasses call it to decide whether to process an item.
 */
package org.talleto.repo.interceptor;

import com.jfrog.build.acl.model.BuildRepoPath;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.ItemInfo;
import org.talleto.model.LocalConfig;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;

import static org.talleto.repo.RepoPathFactory.create;
import static org.talleto.util.evidence.EvidenceConfigurationUtil.isEvidencePath;
import static org.jfrog.client.util.PathUtils.getExtension;

@AllArgsConstructor
@Slf4j
public abstract class AbstractBuildInfoInterceptor extends StorageInterceptorAdapter {
    protected final RepositoryService repositoryService;

    protected boolean shouldTakeAction(@NonNull VfsItem<? extends ItemInfo> item) {
        BuildRepoPath targetPath = new BuildRepoPath(item.getRepoKey(), item.getPath());
        return shouldTakeAction(item, targetPath);
    }

    protected boolean shouldTakeAction(@NonNull final VfsItem<? extends ItemInfo> item,
                                       @NonNull final BuildRepoPath targetPath) {
        // The config lookup in isBuildRepo runs only after the file and extension checks pass.
        return item.isFile() && isJsonFile(targetPath) && isBuildRepo(targetPath)
                && !isEvidencePath(create(targetPath));
    }

    protected boolean isBuildRepo(@NonNull BuildRepoPath path) {
        log.debug("Checking if '{}' is a potential for build processing", path.getRelativePath());
        LocalConfig descriptor = repositoryService.localOrFederatedRepoConfigByKey(path.getRepoKey());
        // An unknown repository key yields no config and therefore false.
        return Objects.nonNull(descriptor) && RepoType.BuildInfo.equals(descriptor.getPackageType());
    }

    protected boolean isJsonFile(@NonNull BuildRepoPath path) {
        String extension = getExtension(path.getName());
        // The comparison is case-sensitive, so an extension returned as JSON does not qualify.
        return "json".equals(extension);
    }
}
