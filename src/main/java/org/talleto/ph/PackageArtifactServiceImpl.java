/*
 * Serves package-level download, metadata and stream requests by turning a PackageDownloadContext
 * (or a key and path pair) into an InternalArtifactoryRequest through fromPackageDownloadContext,
 * then routing it to the DownloadService, to stored files, to repo resource info, to a virtual
 * repo cache or to a remote repo's HTTP client. isStoreArtifactsLocally picks between reading
 * stored files and opening a resource stream handle. It returns true for every repo except a real
 * remote repo whose store-locally setting is off. Repository-layer exceptions and the unfound or
 * blocked resource types are translated into PackageException subclasses that carry HTTP status
 * codes. Several stream methods set the thread-local traffic context before any lookup, so it
 * stays set on that thread even when the lookup then throws. The two injected services are the
 * only state.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageCancelException;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageExpiredException;
import com.jfrog.ph.acl.exception.PackageForbiddenException;
import com.jfrog.ph.acl.exception.PackageInternalServerError;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.exception.PackageRepoNotFoundException;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageDownloadContext;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.talleto.activity.CurrentActivity;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.common.repo.PackageType;
import org.talleto.common.resource.BaseResource;
import org.talleto.exception.CancelException;
import org.talleto.exception.LoadHealerException;
import org.talleto.exception.http.ForbiddenException;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.ph.exception.PackageResourceExceptionUtil;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.BlockedRepoResource;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.ExpiredRestException;
import org.talleto.rest.exception.RestException;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.traffic.context.TrafficContextThreadLocal;
import org.jfrog.common.ExceptionLogUtils;

@Slf4j
public class PackageArtifactServiceImpl implements PackageArtifactService {

    /**
     * Suffix that keys passed to downloadFromRemoteCache must not carry, because that method
     * resolves the cache repo itself from the remote key.
     */
    private static final String REMOTE_CACHE_SUFFIX = "-cache";

    private final DownloadService downloadService;
    private final InternalRepositoryService repositoryService;

    public PackageArtifactServiceImpl(DownloadService downloadService, InternalRepositoryService repositoryService) {
        this.downloadService = downloadService;
        this.repositoryService = repositoryService;
    }

    /**
     * Builds the request with the context's own repo key and hands it to the private download, so
     * every public download shares one error translation.
     */
    public Response download(PackageDownloadContext downloadContext) throws PackageException {
        InternalArtifactoryRequest request = fromPackageDownloadContext(downloadContext);
        return download(request);
    }

    public Response downloadFromRemoteCache(PackageDownloadContext downloadContext) throws PackageException {
        String remoteRepoKey = downloadContext.getRepoKey();
        // Example: a key of "libs-remote-cache" is rejected with 400 before any lookup, while
        // "libs-remote" goes on to the lookup below.
        if (remoteRepoKey.endsWith(REMOTE_CACHE_SUFFIX)) {
            throw new PackageException(HttpStatus.SC_BAD_REQUEST, "Bad request", "Download request from remote-cache repo should not include '-cache' in the repo key");
        }
        // Resolves the remote key to a local, federated or cache repo. Only a LocalCacheRepo
        // passes, so a null result or a plain local repo under that key yields 400, not 404.
        LocalRepo<?, ?> cachedRepo = repositoryService.localFederatedOrCachedRepositoryByKey(remoteRepoKey);
        if (!(cachedRepo instanceof LocalCacheRepo)) {
            String error = "Repo '" + remoteRepoKey + "' does not exist or storing artifacts locally is disabled";
            log.error(error);
            throw new PackageException(HttpStatus.SC_BAD_REQUEST, error, error);
        }
        // Adjust the repo key for download
        InternalArtifactoryRequest internalArtifactoryRequest = fromPackageDownloadContext(downloadContext, cachedRepo.getKey());
        return download(internalArtifactoryRequest);
    }

    /**
     * Runs DownloadService.process into a JerseyArtifactoryResponse and builds the JAX-RS Response
     * from it. Each catch maps one failure to a package exception. A RestException keeps its
     * status code and headers, a LoadHealerException becomes 429, and any other exception becomes
     * an internal server error that carries only the message.
     */
    private Response download(InternalArtifactoryRequest request) throws PackageException {
        // Sets the activity group only when none is present, so a group already set by an outer
        // caller on this thread is kept.
        if (CurrentActivity.GROUP.get() == null) {
            CurrentActivity.GROUP.put("download");
        }
        try {
            log.debug("Executing download on {}/{} with alternative URL to {}", request.getRepoKey(), request.getPath(), request.getAlternativeRemoteDownloadUrl());
            JerseyArtifactoryResponse response = new JerseyArtifactoryResponse();
            downloadService.process(request, response);
            return response.build();
        } catch (AuthorizationRestException e) {
            log.debug("Failed to process download from {}/{} because of AuthorizationRestException: {}",
                    request.getRepoKey(), request.getPath(), e.getMessage(), e);
            throw new PackageForbiddenException(e.getMessage(), e.getMessage(), e);
        } catch (FileExpectedException e) {
            log.debug("Failed to process download from {}/{} because of FileExpectedException: {}",
                    request.getRepoKey(), request.getPath(), e.getMessage(), e);
            throw new PackageNotFoundException(e.getMessage(), e);
        } catch (ExpiredRestException e) {
            log.debug("Failed to process download from {}/{} because of ExpiredRestException: {}",
                    request.getRepoKey(), request.getPath(), e.getMessage(), e);
            throw new PackageExpiredException(e.getMessage(), e);
        } catch (RestException e) {
            log.debug("Failed to process download from {}/{} because of RestException: {}",
                    request.getRepoKey(), request.getPath(), e.getMessage(), e);
            // Null headers are replaced by an empty map, so the PackageException always receives a
            // map. The raw Map cast lets the headers pass whatever their declared generic type is.
            throw new PackageException(e.getStatusCode(), e.getMessage(), e.getMessage(), (Map) Optional.ofNullable(e.getHeaders()).orElse(new HashMap<>()));
        } catch (CancelException e) {
            log.debug("Failed to process download from {}/{} because of CancelException: {}", request.getRepoKey(), request.getPath(), e.getMessage(), e);
            throw new PackageCancelException(e.getErrorCode(), e.getMessage(), e.getMessage());
        } catch (LoadHealerException e) {
            String message = String.format("Failed to process download for path:%s in repo:%s because of LoadHealerException", request.getPath(), request.getRepoKey());
            log.warn(message, e);
            throw new PackageException(429, e.getMessage(), message, e);
        } catch (Exception e) {
            String message = String.format("Failed to process download for path:%s in repo:%s because of: %s", request.getPath(), request.getRepoKey(), e.getMessage());
            log.error(message, e);
            // Only the message is passed on, not the cause; the full stack trace survives only in
            // the error log written just above.
            throw new PackageInternalServerError(e.getMessage());
        }
    }


    @Override
    public PackageArtifact getArtifact(String repoKey, String path) throws PackageException {
        // Wraps the key and path in a context with default flags and no extra headers, then takes
        // the same route as the context overload.
        return getArtifact(new PackageDownloadContext(repoKey, path));
    }

    /**
     * Accepts any repo found by key, virtual included, unlike getResource, which demands a real
     * repo. The package type comes from the descriptor type's name upper-cased, and
     * PackageType.valueOf throws IllegalArgumentException when no constant matches.
     */
    public PackageArtifact getArtifact(PackageDownloadContext downloadContext) throws PackageException {
        Repo<?, ?> repo = repositoryService.repositoryByKey(downloadContext.getRepoKey());
        if (repo == null) {
            throw repoNotFoundException(downloadContext.getRepoKey());
        }
        PackageType packageType = PackageType.valueOf(repo.getDescriptor().getType().name().toUpperCase());
        // Stored-locally repos, which here include local and virtual ones, read metadata from the
        // stored file with throwIfExpire true. Only non-storing remote repos go through resource
        // info.
        if (isStoreArtifactsLocally(downloadContext.getRepoKey())) {
            VfsFile<?> vfsFile = getVfsFile(downloadContext, true);
            return PackageArtifactMapper.artifact(vfsFile, packageType);
        } else {
            BaseResource resource = getResource(downloadContext);
            // Handle errors
            if (resource instanceof UnfoundRepoResource) {
                throw new PackageNotFoundException();
            }
            if (resource instanceof BlockedRepoResource) {
                throw new PackageForbiddenException();
            }
            // The cast holds because getResource returns the RepoResource obtained from
            // repo.getInfo.
            return PackageArtifactMapper.artifact((RepoResource) resource, packageType);
        }
    }

    public InputStream getStream(String repoKey, String path) throws PackageException {
        return getStream(new PackageDownloadContext(repoKey, path));
    }

    /**
     * The traffic context is set before the lookup, so it is recorded on this thread even when the
     * repo lookup or file location throws.
     */
    public InputStream getStream(PackageDownloadContext downloadContext) throws PackageException {
        TrafficContextThreadLocal.setTrafficLogV3Context(downloadContext.getRepoKey(), downloadContext.getPath());
        if (isStoreArtifactsLocally(downloadContext.getRepoKey())) {
            // This branch is reached by a remote repo only when its store-locally setting is on.
            // Such a repo passes false, while local and virtual repos pass true.
            boolean isRemoteRepo = repositoryService.isRemoteRepoExist(downloadContext.getRepoKey());
            // Locate the VfsFile, throwing on expiry only for non-remote repos
            VfsFile<?> vfsFile = getVfsFile(downloadContext, !isRemoteRepo);
            return vfsFile.getStream();
        }
        // Reached only for a real remote repo that does not store artifacts locally. The content
        // comes from the stream handle of its resource info.
        return getResourceStreamHandle(downloadContext).getInputStream();
    }

    @Override
    public BaseResource getResource(PackageDownloadContext packageDownloadContext) throws PackageException {
        Repo<?, ?> repo = getRepo(packageDownloadContext.getRepoKey());
        RepoResource resource = getRepoResource(repo, packageDownloadContext);
        translateErrorsToPackageException(resource);
        return resource;
    }

    /**
     * Null and non-real repos get the same repo-not-found exception, so callers cannot tell a
     * missing key from a virtual one.
     */
    private Repo<?, ?> getRepo(String repoKey) throws PackageException {
        Repo<?, ?> repo = repositoryService.repositoryByKey(repoKey);
        if (repo == null || !repo.isReal()) {
            throw repoNotFoundException(repoKey);
        }
        return repo;
    }

    private RepoResource getRepoResource(Repo<?, ?> repo, PackageDownloadContext packageDownloadContext) {
        InternalArtifactoryRequest request = fromPackageDownloadContext(packageDownloadContext);
        return repo.getInfo(new DownloadRequestContext(request));
    }

    /**
     * Unfound resources map by status code. Example: 403 becomes PackageForbiddenException, 404
     * becomes PackageNotFoundException, and any other status such as 410 becomes a
     * PackageException with that code and the detail text. Blocked resources always become
     * forbidden; every other resource type returns normally.
     */
    private void translateErrorsToPackageException(RepoResource resource) throws PackageException {
        if (resource instanceof UnfoundRepoResource) {
            UnfoundRepoResource unfoundRepoResource = (UnfoundRepoResource) resource;
            switch (unfoundRepoResource.getStatusCode()) {
                case HttpStatus.SC_FORBIDDEN:
                    throw new PackageForbiddenException(unfoundRepoResource.getDetail());
                case HttpStatus.SC_NOT_FOUND:
                    throw new PackageNotFoundException(unfoundRepoResource.getDetail());
                default:
                    throw new PackageException(unfoundRepoResource.getStatusCode(), unfoundRepoResource.getDetail(), unfoundRepoResource.getDetail());
            }
        } else if (resource instanceof BlockedRepoResource) {
            BlockedRepoResource blockedRepoResource = (BlockedRepoResource) resource;
            String internalMessage;
            // The message is chosen in order of preference: the resource's own message, then one
            // naming the path, then a fixed text. Example: a null message and path "a/b.jar" give
            // "Blocked repo resource for path: a/b.jar".
            if (blockedRepoResource.getMessage() == null) {
                if (StringUtils.isNotBlank(blockedRepoResource.getPath())) {
                    internalMessage = "Blocked repo resource for path: " + blockedRepoResource.getPath();
                } else {
                    internalMessage = "Blocked repo resource without path";
                }
            } else {
                internalMessage = blockedRepoResource.getMessage();
            }
            throw new PackageForbiddenException(internalMessage);
        }
    }


    /**
     * Consults only the virtual repo's own cache and never throws for a miss. An unfound resource
     * is returned as is, and a found but expired one is wrapped in ExpiredRepoResource so the
     * caller can detect expiry from the type.
     */
    public BaseResource getResourceFromVirtualCache(String repoKey, String path) throws PackageException {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);

        VirtualRepo virtualRepo = getVirtualRepo(repoKey);

        // The false flag is the disable-redirect setting that fromPackageDownloadContext takes
        // from the context. The request carries no caller headers.
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath, false);
        RepoResource cachedResource = virtualRepo.getInfoFromVirtualCache(new DownloadRequestContext(request));

        if (cachedResource.isFound() && virtualRepo.isCachedResourceExpired(cachedResource)) {
            cachedResource = new ExpiredRepoResource(cachedResource);
        }
        return cachedResource;
    }

    @Override
    public CloseableHttpResponse executeRemoteHttpRequest(String remoteRepoKey, HttpRequestBase httpRequest) throws PackageException {
        RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(remoteRepoKey);
        if (remoteRepo == null) {
            String message = "Remote repo " + remoteRepoKey + " does not exist";
            throw new PackageException(HttpStatus.SC_NOT_FOUND, message, message);
        }
        if (remoteRepo.isOffline() || remoteRepo.isAssumedOffline() || remoteRepo.isBlackedOut()) {
            String message = "Remote repo " + remoteRepoKey + " is offline";
            throw new PackageException(HttpStatus.SC_NOT_FOUND, message, message);
        }
        try {
            HttpRepo httpRepo = (HttpRepo) remoteRepo;
            return httpRepo.executeMethod(httpRequest);
        } catch (ForbiddenException e) {
            throw new PackageForbiddenException(e.getMessage(), e.getMessage(), e);
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            String errorMessage = "Timeout occurred while executing http request" +
                    "in " + remoteRepoKey + ": " + e.getMessage();
            ExceptionLogUtils.debugOrWarn(log, errorMessage, e);
            String message = "Failed to execute http request with repo " + remoteRepoKey;
            int returnCode = getStatusCodeFromRequestWithoutResponse(e);
            throw new PackageException(returnCode, message, message, e);
        } catch (IOException e) {
            String errorMessage = "An error occurred while executing http request in " + remoteRepoKey + ": " + e.getMessage();
            ExceptionLogUtils.debugOrError(log, errorMessage, e);
            String message = "Failed to execute http request with repo " + remoteRepoKey;
            // Timeouts have already been caught above, so the helper here always yields 400.
            int returnCode = getStatusCodeFromRequestWithoutResponse(e);
            throw new PackageException(returnCode, message, message, e);
        }
    }

    /**
     * Records the traffic context with a caller-chosen path, which may differ from the request's
     * URI, before delegating to the two-argument method.
     */
    public CloseableHttpResponse executeRemoteHttpRequest(String remoteRepoKey, String trafficPath, HttpRequestBase httpRequest) throws PackageException {
        TrafficContextThreadLocal.setTrafficLogV3Context(remoteRepoKey, trafficPath);
        return executeRemoteHttpRequest(remoteRepoKey, httpRequest);
    }


    /**
     * Unlike getResourceFromVirtualCache, a miss and an expired cache entry both throw
     * PackageNotFoundException, so a stream is opened only for a live cached resource.
     */
    public InputStream getStreamFromVirtualCache(String repoKey, String path) throws PackageException {
        TrafficContextThreadLocal.setTrafficLogV3Context(repoKey, path);
        VirtualRepo virtualRepo = getVirtualRepo(repoKey);

        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath, false);
        RepoResource cachedResource = virtualRepo.getInfoFromVirtualCache(new DownloadRequestContext(request));
        if (!cachedResource.isFound() || virtualRepo.isCachedResourceExpired(cachedResource)) {
            String message = String.format("Failed to find artifact in virtual repo:%s, cache path:%s, cause: not found", repoKey, path);
            throw new PackageNotFoundException(message);
        }
        return ArtifactExtractor.getResourceStreamHandle(cachedResource, new DownloadRequestContext(request), virtualRepo, repositoryService).getInputStream();
    }

    /**
     * Applies the same miss-or-expired rule as the stream variant. The package type comes from the
     * virtual repo config's type string upper-cased, not from a repo descriptor.
     */
    public PackageArtifact getArtifactFromVirtualCache(String repoKey, String path) throws PackageException {
        VirtualRepo virtualRepo = getVirtualRepo(repoKey);

        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath, false);
        RepoResource cachedResource = virtualRepo.getInfoFromVirtualCache(new DownloadRequestContext(request));
        if (!cachedResource.isFound() || virtualRepo.isCachedResourceExpired(cachedResource)) {
            String message = String.format("Failed to find artifact in virtual repo:%s, cache path:%s, cause: not found", repoKey, path);
            throw new PackageNotFoundException(message);
        }
        PackageType packageType = PackageType.valueOf(virtualRepo.getRepoConfig().getPackageType().getType().toUpperCase());
        return PackageArtifactMapper.artifact(cachedResource, packageType);
    }

    @NonNull
    private VirtualRepo getVirtualRepo(String repoKey) throws PackageRepoNotFoundException {
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            throw new PackageRepoNotFoundException("Virtual repo " + repoKey + " does not exist");
        }
        return virtualRepo;
    }

    /**
     * Only a RepoResource can be streamed; any other BaseResource ends in
     * PackageNotFoundException. isStoreArtifactsLocally runs first, so a key without a config
     * throws repo-not-found before the repo lookup.
     */
    public InputStream getStreamFromResource(BaseResource resource) throws PackageException {
        TrafficContextThreadLocal.setTrafficLogV3Context(resource.getRepoKey(), resource.getPath());
        if (resource instanceof RepoResource) {
            RepoResource repoResource = (RepoResource) resource;
            PackageDownloadContext packageDownloadContext = new PackageDownloadContext(resource.getRepoKey(), resource.getPath());
            InternalArtifactoryRequest request = fromPackageDownloadContext(packageDownloadContext);
            if (isStoreArtifactsLocally(resource.getRepoKey())) {
                // Stored-locally repos read the stored file located from the resource info, with
                // the bypass header set as in getVfsFile. Only remote repos that do not store
                // locally need the repo object for a stream handle.
                request.addHeader("X-JFrog-Bypass-Unscanned-Blocking", Boolean.TRUE.toString());
                return ArtifactExtractor.locateAndGetByInfo(repoResource, new DownloadRequestContext(request), false, repositoryService).getStream();
            }
            Repo<?, ?> repo = repositoryService.repositoryByKey(repoResource.getRepoKey());
            if (repo == null) {
                throw repoNotFoundException(repoResource.getRepoKey());
            }
            return ArtifactExtractor.getResourceStreamHandle(repoResource, new DownloadRequestContext(request), repo, repositoryService).getInputStream();
        }
        String message = String.format("Failed to get stream from repo:%s, path:%s, cause: not found", resource.getRepoKey(), resource.getPath());
        throw new PackageNotFoundException(message);
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw
     * repoNotFoundException(key) and the compiler treats that as ending the branch.
     */
    private static PackageException repoNotFoundException(String repoKey) {
        String message = String.format("Failed to find repository %s", repoKey);
        return new PackageRepoNotFoundException(message);
    }

    private InternalArtifactoryRequest fromPackageDownloadContext(PackageDownloadContext downloadContext) {
        return fromPackageDownloadContext(downloadContext, null);
    }

    /**
     * A non-null overrideRepoKey replaces only the key of the request path. Example: a context for
     * key "r" and path "a/b" with override "r-cache" gives the repo path r-cache with path a/b.
     * The original repo path is set only when the context names an original key, and it reuses the
     * same path.
     */
    private InternalArtifactoryRequest fromPackageDownloadContext(PackageDownloadContext downloadContext, String overrideRepoKey) {
        String repoKey = overrideRepoKey == null ? downloadContext.getRepoKey() : overrideRepoKey;
        RepoPath repoPath = RepoPathFactory.create(repoKey, downloadContext.getPath());
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(repoPath, downloadContext.isDisableRedirect());
        downloadContext.getDelegationAllowedHeaders().forEach(request::setHeaderEligibleForDelegation);
        request.setZipResourcePath(downloadContext.getZipResourcePath());
        request.setReplaceHeadRequestWithGet(downloadContext.isReplaceHeadRequestWithGet());
        updateRequestFromRequestContext(request, downloadContext);
        request.setAlternateRemoteSiteUrl(downloadContext.getOverrideRemoteSiteUrl());
        request.setRequestMethod(downloadContext.getHttpMethod());
        request.setSkipEncoding(downloadContext.isSkipEncoding());
        request.setReplicationOriginatedDownloadRequest(downloadContext.isReplicationOriginatedDownloadRequest());
        request.setDisableFolderRedirectAssertion(downloadContext.isDisableFolderRedirectAssertion());
        request.setSkipPackageUsageTrack(downloadContext.isSkipPackageUsageTrack());
        if (downloadContext.getOriginalRepoKey() != null) {
            RepoPath originalRepoPath = RepoPathFactory.create(downloadContext.getOriginalRepoKey(), downloadContext.getPath());
            request.setOriginalRepoPath(originalRepoPath);
        }
        return request;
    }

    /**
     * Takes the PackageRequestContext supertype, so only request-level fields are read here. A
     * blank alternative URL is skipped, leaving the request's default, whereas a null servlet
     * context URL is still set.
     */
    private void updateRequestFromRequestContext(InternalArtifactoryRequest internalArtifactoryRequest, PackageRequestContext downloadContext) {
        if (StringUtils.isNotBlank(downloadContext.getAlternativeUrl())) {
            internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(downloadContext.getAlternativeUrl());
        }
        internalArtifactoryRequest.addHeaders(downloadContext.getRequestHeaders());
        internalArtifactoryRequest.setServletContextUrl(downloadContext.getServletContextUrl());
    }

    /**
     * Helper method to prepare and locate a file for the given download context
     */
    @NonNull
    private VfsFile<?> getVfsFile(PackageDownloadContext downloadContext, boolean throwIfExpire) throws PackageException {
        // Any repo type passes this existence check. The request gets the bypass header before the
        // file is located, and throwIfExpire decides whether an expired file throws or is still
        // returned.
        Repo<?, ?> repo = repositoryService.repositoryByKey(downloadContext.getRepoKey());
        if (repo == null) {
            throw repoNotFoundException(downloadContext.getRepoKey());
        }
        InternalArtifactoryRequest request = fromPackageDownloadContext(downloadContext);
        request.addHeader("X-JFrog-Bypass-Unscanned-Blocking", Boolean.TRUE.toString());
        return ArtifactExtractor.locateFile(new DownloadRequestContext(request), repositoryService, throwIfExpire);
    }

    /**
     * Helper method to prepare and obtain a resource stream handle from the resource provided by get info on the repo
     */
    @NonNull
    private ResourceStreamHandle getResourceStreamHandle(PackageDownloadContext downloadContext) throws PackageException {
        Repo<?, ?> repo = repositoryService.repositoryByKey(downloadContext.getRepoKey());
        if (repo == null) {
            throw repoNotFoundException(downloadContext.getRepoKey());
        }
        // The same DownloadRequestContext feeds both getInfo and the stream handle, so the handle
        // is opened for the exact request the info was resolved with. The resource is validated
        // before any stream is opened.
        DownloadRequestContext context = new DownloadRequestContext(fromPackageDownloadContext(downloadContext));
        RepoResource resource = repo.getInfo(context);
        PackageResourceExceptionUtil.assertValidResource(resource);
        return ArtifactExtractor.getResourceStreamHandle(resource, context, repo, repositoryService);
    }

    private boolean isStoreArtifactsLocally(String repoKey) throws PackageException {
        // Example: a missing config throws repo-not-found, and a real remote repo returns its own
        // store-locally setting. Local, virtual and any other config return true, so they always
        // take the stored-file route.
        RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(repoKey);
        if (repoConfig == null) {
            throw repoNotFoundException(repoKey);
        }
        if (repoConfig.isReal() && repoConfig instanceof RemoteRepoConfig) {
            RemoteRepoConfig remoteRepo = (RemoteRepoConfig) repoConfig;
            return remoteRepo.getRepoTypeConfig().isStoreArtifactsLocally();
        } else {
            return true;
        }
    }

    /**
     * Only two outcomes: a connect or socket timeout gives 408, and every other exception gives
     * 400.
     */
    private int getStatusCodeFromRequestWithoutResponse(Exception exception) {
        return (exception instanceof ConnectTimeoutException || exception instanceof SocketTimeoutException) ?
                HttpStatus.SC_REQUEST_TIMEOUT :
                HttpStatus.SC_BAD_REQUEST;
    }
}
