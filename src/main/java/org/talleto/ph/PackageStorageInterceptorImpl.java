/*
 * Connects repository storage events and remote-download callbacks to a package event listener.
 * Most hooks first drop folders, repositories the specification adapter does not support, and
 * non-local or cache repositories. They then build a PackageArtifact from the item and the
 * repository's package type and pass it to the listener. Failures go through error(). It rethrows
 * package cancellations as CancelException and only logs every other failure, so a listener error
 * does not stop the storage operation. The one exception is cache verification in afterCreate.
 * Before-hooks may snapshot original properties first, and beforeDelete saves listener-supplied
 * extra info as an event hint on the deleted path.
 */
package org.talleto.ph;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jfrog.ph.acl.exception.PackageCancelException;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageRuntimeException;
import com.jfrog.ph.acl.exception.PackageVerificationException;
import com.jfrog.ph.acl.listener.artifact.PackageArtifactEventListener;
import com.jfrog.ph.acl.listener.artifact.PackageArtifactEventListenerContext;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;

import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.api.events.EventLogHintManager;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.rest.restmodel.JsonUtil;
import org.talleto.common.repo.PackageType;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.exception.CancelException;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.util.StringInputStream;

import static org.talleto.event.EventHintType.PackageIndexExtraInfo;
import static org.talleto.event.EventHintType.getValue;

@Slf4j
public class PackageStorageInterceptorImpl extends StorageInterceptorAdapter implements RemoteRepoInterceptor {

    /**
     * Decides which repository keys are handled at all, whether a cached remote artifact must be
     * checked for corruption, and whether original properties are marked in before-events.
     */
    private final PackageSpecificationAdapter packageSpecificationAdapter;
    private final PackageArtifactEventListener packagesListener;
    private final InternalRepositoryService repositoryService;

    public PackageStorageInterceptorImpl(
            PackageArtifactEventListener packagesListener,
            InternalRepositoryService repositoryService,
            PackageSpecificationAdapter packageSpecificationAdapter) {
        this.packagesListener = packagesListener;
        this.repositoryService = repositoryService;
        this.packageSpecificationAdapter = packageSpecificationAdapter;
    }

    /**
     * Only files in non-cache local repositories reach the listener. Cache repositories are
     * verified in afterCreate instead of being announced here.
     */
    @Override
    public void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
        if (fsItem.isFolder()) {
            return;
        }

        try {
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(fsItem.getRepoKey());
            // A missing config fails this pattern match, as do configs that are not LocalConfig,
            // so those items are silently ignored.
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }

            // Runs before the artifact is built and before the listener call, so the property
            // snapshot shows the state from before the write.
            markOriginalPropertiesIfNeeded(fsItem);

            PackageArtifact artifact = getArtifact(fsItem);
            if (artifact == null) {
                return;
            }
            packagesListener.beforeCreate(artifact, repoConfig.getPackageTypeConfig());
        } catch (Exception e) {
            error(e, "beforeCreate", fsItem.getRepoPath());
        }
    }

    /**
     * Splits by repository kind. Cache repositories get a corruption check on the stored content,
     * and all other local repositories get an afterCreate notification.
     */
    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        if (fsItem.isFolder()) {
            return;
        }

        try {
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            PackageArtifact artifact = getArtifact(fsItem);
            if (artifact == null) {
                return;
            }
            // The config is looked up by the artifact's repo key rather than the item's. A null
            // artifact has already returned, so no config lookup happens for unmapped package
            // types.
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(artifact.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                // When the adapter asks for no verification, cached artifacts produce no listener
                // event at all.
                if (!packageSpecificationAdapter.shouldVerifyRemoteArtifact(artifact)) {
                    return;
                }
                // Items that are not VfsFile skip verification but still return, so cache items
                // never reach packagesListener.afterCreate.
                if (fsItem instanceof VfsFile fsFile) {
                    // try-with-resources closes the content stream even when verification throws.
                    try (InputStream is = fsFile.getStream()) {
                        packageSpecificationAdapter.verifyRemoteArtifactNotCorrupted(artifact, is);
                    }
                }
                return;
            }
            packagesListener.afterCreate(artifact);
        } catch (PackageVerificationException e) {
            error(e, "afterCreate", fsItem.getRepoPath());
            statusHolder.error(e.getInternalReason(), e.getStatus(), e, log);
            throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
        } catch (Exception e) {
            error(e, "afterCreate", fsItem.getRepoPath());
        }
    }

    @Override
    public void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (fsItem.isFolder()) {
            return;
        }

        try {
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(fsItem.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }
            // The fresh context collects extra info from the listener's beforeDelete. storeHints
            // then saves it under the same repo path so it is available after the item is gone.
            PackageArtifactEventListenerContext context = new PackageArtifactEventListenerContext();
            markOriginalPropertiesIfNeeded(fsItem);
            packagesListener.beforeDelete(fsItem.getRepoKey(), fsItem.getPath(), context);
            storeHints(fsItem.getRepoKey(), fsItem.getPath(), context);
        } catch (Exception e) {
            error(e, "beforeDelete", fsItem.getRepoPath());
        }
    }

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Deletes that are part of a move are skipped so the listener does not see a delete as
        // well as the afterMove for the same file.
        if (fsItem.isFolder() || ctx.isTriggeredByMove()) {
            return;
        }
        try {
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            PackageArtifact artifact = getArtifact(fsItem);
            if (artifact == null) {
                return;
            }
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(artifact.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }
            packagesListener.afterDelete(artifact);
        } catch (Exception e) {
            error(e, "afterDelete", fsItem.getRepoPath());
        }
    }

    /**
     * A per-file veto on copy and move. Support is checked on the target repository, not the
     * source, and any early return allows the operation.
     */
    @Override
    public CopyMoveCheckResult checkCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath, MutableStatusHolder status) {
        if (sourceItem.isFolder()) {
            return CopyMoveCheckResult.ALLOW;
        }
        if (!packageSpecificationAdapter.isSupportedPackage(targetRepoPath.getRepoKey())) {
            return CopyMoveCheckResult.ALLOW;
        }

        PackageArtifact artifact = getArtifact(sourceItem);
        if (artifact == null) {
            return CopyMoveCheckResult.ALLOW;
        }

        // Only PackageCancelException is caught here. Other exceptions from the listener are not
        // routed through error() and leave this method.
        try {
            boolean isAllowed = packagesListener.isCopyOrMoveAllowed(artifact, targetRepoPath.getRepoKey(), targetRepoPath.getPath());
            return isAllowed ? CopyMoveCheckResult.ALLOW : CopyMoveCheckResult.REJECT;
        } catch (PackageCancelException e) {
            // A cancelled file copy or move is recorded as an error, whereas checkDirCopyMove
            // records the same case only as a warning.
            status.error(e.getMessage(), e.getStatus(), e, log);
            return CopyMoveCheckResult.REJECT;
        }
    }

    /**
     * The folder counterpart of checkCopyMove. No artifact is built, and the listener decides from
     * the target repo key and path alone.
     */
    @Override
    public CopyMoveCheckResult checkDirCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath, MutableStatusHolder status) {
        if (!sourceItem.isFolder()) {
            return CopyMoveCheckResult.ALLOW;
        }
        if (!packageSpecificationAdapter.isSupportedPackage(targetRepoPath.getRepoKey())) {
            return CopyMoveCheckResult.ALLOW;
        }

        try {
            boolean isAllowed = packagesListener.isDirCopyOrMoveAllowed(targetRepoPath.getRepoKey(), targetRepoPath.getPath());
            return isAllowed ? CopyMoveCheckResult.ALLOW : CopyMoveCheckResult.REJECT;
        } catch (PackageCancelException e) {
            status.warn(e.getMessage(), e.getStatus(), e, log);
            return CopyMoveCheckResult.REJECT;
        }
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem, MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        // Null checks come before isFolder so a missing side never dereferences null. The catch
        // below also uses sourceItem, which is non-null past this point.
        if (sourceItem == null || targetItem == null || sourceItem.isFolder()) {
            return;
        }
        try {
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(targetItem.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            // Only the target repository's kind is checked, so a move out of a cache repository
            // into a local one is still reported.
            if (localConfig.isCache()) {
                return;
            }
            // Fires when either side is supported, so moves into and out of a supported repository
            // are both reported. Either artifact may then be null when its repository's package
            // type does not resolve.
            if (!(packageSpecificationAdapter.isSupportedPackage(sourceItem.getRepoKey()) || packageSpecificationAdapter.isSupportedPackage(targetItem.getRepoKey()))) {
                return;
            }

            PackageArtifact source = getArtifact(sourceItem);
            PackageArtifact target = getArtifact(targetItem);

            packagesListener.afterMove(source, target);
        } catch (Exception e) {
            error(e, "afterMove", sourceItem.getRepoPath());
        }
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem, MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        if (sourceItem == null || targetItem == null || sourceItem.isFolder()) {
            return;
        }
        try {
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(targetItem.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }
            // Unlike afterMove, only the target must be supported, so a copy out of a supported
            // repository into an unsupported one is not reported.
            if (!packageSpecificationAdapter.isSupportedPackage(targetItem.getRepoKey())) {
                return;
            }
            PackageArtifact target = getArtifact(targetItem);
            PackageArtifact source = getArtifact(sourceItem);

            packagesListener.afterCopy(source, target);
        } catch (Exception e) {
            error(e, "afterCopy", sourceItem.getRepoPath());
        }
    }

    /**
     * Only snapshots original properties before a property is added. The listener is notified in
     * afterPropertyCreate.
     */
    @Override
    public void beforePropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key, String... values) {
        if (fsItem.isFolder()) {
            return;
        }

        try {
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(fsItem.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }
            markOriginalPropertiesIfNeeded(fsItem);
        } catch (Exception e) {
            error(e, "beforePropertyCreate", fsItem.getRepoPath());
        }
    }

    @Override
    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key, String... values) {
        if (fsItem.isFolder()) {
            return;
        }

        try {
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            PackageArtifact artifact = getArtifact(fsItem);
            if (artifact == null) {
                return;
            }
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(artifact.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }
            // The false flag marks an addition, and the values are forwarded exactly as given to
            // the property write.
            packagesListener.afterPropertyChange(artifact, key, false, values);
        } catch (Exception e) {
            error(e, "afterPropertyCreate", fsItem.getRepoPath());
        }
    }

    @Override
    public void beforePropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key) {
        try {
            // Here the folder check sits inside the try, unlike the create hooks, but a folder
            // still returns with nothing done.
            if (fsItem.isFolder()) {
                return;
            }
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(fsItem.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }
            markOriginalPropertiesIfNeeded(fsItem);
        } catch (Exception e) {
            error(e, "beforePropertyDelete", fsItem.getRepoPath());
        }
    }

    @Override
    public void afterPropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key) {
        try {
            if (fsItem.isFolder()) {
                return;
            }
            if (!packageSpecificationAdapter.isSupportedPackage(fsItem.getRepoKey())) {
                return;
            }
            PackageArtifact artifact = getArtifact(fsItem);
            if (artifact == null) {
                return;
            }
            RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(artifact.getRepoKey());
            if (!(repoConfig instanceof LocalConfig localConfig)) {
                return;
            }
            if (localConfig.isCache()) {
                return;
            }
            // Deletion is flagged true and passed an empty value array, since a removed property
            // has no values to report.
            packagesListener.afterPropertyChange(artifact, key, true, new String[0]);
        } catch (Exception e) {
            error(e, "afterPropertyDelete", fsItem.getRepoPath());
        }
    }

    /**
     * Runs after content is fetched from a remote source. It reports only when the artifact's repo
     * key resolves to a remote repository, and no cache check applies here.
     */
    @Override
    public void afterRemoteDownload(RepoResource remoteResource) throws RepoRejectException {
        try {
            if (packageSpecificationAdapter.isSupportedPackage(remoteResource.getRepoKey())) {
                PackageArtifact artifact = getArtifact(remoteResource);
                if (artifact == null) {
                    return;
                }
                if (repositoryService.remoteRepositoryByKey(artifact.getRepoKey()) == null) {
                    return;
                }
                packagesListener.afterRemoteDownload(artifact);
            }
        } catch (Exception e) {
            error(e, "afterRemoteDownload", remoteResource.getRepoPath());
        }
    }

    /**
     * Gives the listener the outgoing HTTP request, along with headers, package type and path,
     * before it is sent to the remote repository.
     */
    @Override
    public void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, @Nullable Request incomingRequest, HeadersMultiMap headers, RepoPath repoPath) {
        try {
            String repoKey = repoPath.getRepoKey();
            if (!packageSpecificationAdapter.isSupportedPackage(repoKey)) {
                return;
            }
            // The download context exists only when there is an incoming client request. Otherwise
            // the listener receives null for it.
            DownloadRequestContext downloadRequestContext = incomingRequest != null ? new DownloadRequestContext((ArtifactoryRequest) incomingRequest) : null;
            if (repositoryService.remoteRepositoryByKey(repoKey) == null) {
                return;
            }
            packagesListener.beforeRemoteHttpMethodExecution(
                    outgoingRequest,
                    downloadRequestContext,
                    headers.getMultiHeaders(),
                    getPackageType(repoKey),
                    repoKey,
                    repoPath.getPath());
        } catch (Exception e) {
            error(e, "beforeRemoteHttpMethodExecution", repoPath);
        }
    }

    /**
     * Returns null when the repository config is missing or its package type has no matching
     * PackageType constant. Callers treat null as "not a package artifact".
     */
    @Nullable
    private PackageArtifact getArtifact(VfsItem<? extends ItemInfo> fsItem) {
        String repoKey = fsItem.getRepoKey();
        PackageType packageType = getPackageType(repoKey);
        if (packageType == null) {
            return null;
        }
        return PackageArtifactMapper.artifact(fsItem, packageType);
    }

    /**
     * Same mapping as the VfsItem overload, applied to a resource fetched from a remote
     * repository.
     */
    @Nullable
    private PackageArtifact getArtifact(RepoResource remoteResource) {
        String repoKey = remoteResource.getRepoKey();
        PackageType packageType = getPackageType(repoKey);
        if (packageType == null) {
            return null;
        }
        return PackageArtifactMapper.artifact(remoteResource, packageType);
    }

    @Nullable
    private PackageType getPackageType(String repoKey) {
        return packageType(getRepo(repoKey));
    }

    /**
     * A missing config is logged as an error but still returned as null, and packageType turns
     * that into a null package type.
     */
    @Nullable
    private RepoConfig getRepo(String repoKey) {
        RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(repoKey);
        if (repoConfig == null) {
            log.error("Failed to identify repo for key: {} ", repoKey);
        }
        return repoConfig;
    }

    @SuppressWarnings("unchecked")
    private void storeHints(String repoKey, String path, PackageArtifactEventListenerContext context) {
        // With no extra info from the listener, nothing is stored and any existing hint for the
        // path stays untouched.
        if (!MapUtils.isNotEmpty(context.getEventExtraInfo())) {
            return;
        }

        RepoPath key = RepoPathFactory.create(repoKey, path);
        Map<String, Object> extraInfo = null;

        // Merge into an already existing hint for this path, if there is one
        if (EventLogHintManager.contains(PackageIndexExtraInfo, key)) {
            String hintValue = getValue(EventLogHintManager.getHints(key), PackageIndexExtraInfo);
            if (StringUtils.isNotEmpty(hintValue)) {
                try {
                    extraInfo = JsonUtil.mapDataToModel(new StringInputStream(hintValue), new TypeReference<Map<String, Object>>() {
                    });
                } catch (Exception e) {
                    log.error("Failed to deserialize hint: {}, value: {}", PackageIndexExtraInfo.name(), hintValue, e);
                }
            }
        }

        if (extraInfo == null) {
            extraInfo = new HashMap<>(context.getEventExtraInfo().size());
        }
        // New entries overwrite existing keys. For example, an existing {"a":1,"b":2} merged with
        // context {"b":3} becomes {"a":1,"b":3}.
        extraInfo.putAll(context.getEventExtraInfo());

        // The merged map is serialized back to a JSON string, because the hint is stored and later
        // read as text.
        String hintValue = JsonUtil.jsonToString(extraInfo);
        EventLogHintManager.put(PackageIndexExtraInfo, key, hintValue);
        log.debug("Event hint {} added on {}/{}: {}", PackageIndexExtraInfo.name(), repoKey, path, hintValue);
    }

    /**
     * Matches the config's package type name, upper-cased, against PackageType constants. A name
     * "Foo" looks up constant FOO, and an unknown name yields null instead of propagating
     * IllegalArgumentException.
     */
    private PackageType packageType(@Nullable RepoConfig repoConfig) {
        try {
            if (repoConfig == null) {
                return null;
            }
            return PackageType.valueOf(repoConfig.getPackageType().name().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Cancellations leave the hook as a CancelException, while all other exceptions are only
     * logged, so the storage operation carries on.
     */
    private void error(Exception e, String type, RepoPath repoPath) {
        if (e instanceof PackageCancelException pce) {
            // Logged at debug level because a cancellation is a listener decision, not a failure.
            // It is then rethrown with its message and status.
            log.debug("Canceled {} event on {}: {}, {}, {}, {}",
                    type,
                    repoPath.toPath(),
                    pce.getStatus(),
                    pce.getInternalReason(),
                    pce.getPublicReason(),
                    e.getMessage(), e);
            throw new CancelException(pce.getMessage(), pce, pce.getStatus());
        }

        // Package exceptions also log their status and both the internal and public reasons. Any
        // other exception logs only its message.
        if (e instanceof PackageException pe) {
            log.error("Failed to handle {} event on {}: {}, {}, {}, {}",
                    type,
                    repoPath.toPath(),
                    pe.getStatus(),
                    pe.getInternalReason(),
                    pe.getPublicReason(),
                    e.getMessage(), e);
        } else {
            log.error("Failed to handle {} event on {}: {}", type, repoPath.toPath(), e.getMessage(), e);
        }
    }

    /**
     * Only existing mutable files are marked. A file that is originally new has no prior
     * properties to preserve, and the adapter decides per repo key and path.
     */
    private void markOriginalPropertiesIfNeeded(VfsItem<? extends ItemInfo> fsItem) {
        if (!(fsItem instanceof MutableVfsFile mutableVfsFile)) {
            return;
        }
        if (mutableVfsFile.isOriginallyNew()) {
            return;
        }
        if (packageSpecificationAdapter.shouldMarkOriginalPropertiesInBeforeEvents(fsItem.getRepoKey(), fsItem.getPath())) {
            mutableVfsFile.markOriginalProperties();
        }
    }
}
