/*
 * Accepts package uploads and sends each one down a storage path chosen by the target repository
 * and the request. upload sends cache repositories to the remote-cache/virtual save path.
 * Internal-metadata or system-generated files get an internal save. Everything else goes through a
 * standard deploy that turns an error status into a package exception. The
 * uploadToVirtualOrRemoteCache variants check the repository, save the stream with trusted
 * checksums and can record an upload traffic entry for cache repositories. uploadWithResponse
 * instead builds a full deploy request with properties, checksum headers and a content length, and
 * passes it to the upload service to produce an HTTP response.
 */
package org.talleto.ph;

import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageRepoNotFoundException;
import com.jfrog.ph.acl.exception.PackageRuntimeException;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.service.PackageUploadService;
import com.jfrog.ph.acl.virtual.resolution.PackageUploadContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.activity.CurrentActivity;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.request.UploadService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.common.repo.PackageType;
import org.talleto.common.status.StatusHolder;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.MutableFileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.MutablePropertiesInfo;
import org.talleto.md.Properties;
import org.talleto.ph.mapper.PhExceptionMapper;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.cache.expirable.InternalMetadataChecker;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequest;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequestBuilder;
import org.talleto.resource.FileResource;
import org.talleto.rest.exception.RestException;
import org.talleto.traffic.TrafficEntry;
import org.talleto.traffic.TrafficService;
import org.talleto.util.HttpUtils;

/**
 * Holds no state apart from the four services injected through the constructor, all kept in final
 * fields.
 */
@Slf4j
public class PackageUploadServiceImpl implements PackageUploadService {

    private final InternalRepositoryService internalRepositoryService;
    private final UploadService uploadService;
    private final SecurityService securityService;
    private final TrafficService trafficService;

    public PackageUploadServiceImpl(
            InternalRepositoryService internalRepositoryService,
            UploadService uploadService,
            SecurityService securityService,
            TrafficService trafficService
    ) {
        this.internalRepositoryService = internalRepositoryService;
        this.uploadService = uploadService;
        this.securityService = securityService;
        this.trafficService = trafficService;
    }

    @Override
    public void upload(PackageUploadContext uploadContext) throws PackageException {
        // Delegates with traffic logging off, so calls through the interface method never record a
        // traffic entry.
        upload(uploadContext, false);
    }

    /**
     * Reads the repo key, path and stream once from the context and hands the stream to exactly
     * one of three save paths: cache save, internal save or deploy.
     */
    public void upload(PackageUploadContext uploadContext, boolean logTraffic) throws PackageException {
        String repoKey = uploadContext.getRepoKey();
        String path = uploadContext.getPath();
        InputStream inputStream = uploadContext.getContent();
        boolean isSystemGenerated = uploadContext.isSystemGenerated();

        LocalRepo<?, ?> localRepo = this.internalRepositoryService.localFederatedOrCachedRepositoryByKey(repoKey);
        // Only a repository found by this lookup and flagged as cache takes the cache path; a null
        // result falls through to the internal-or-deploy decision below.
        if (localRepo != null && localRepo.isCache()) {
            try {
                uploadToVirtualOrRemoteCache(repoKey, path, inputStream, logTraffic);
                return;
            } catch (PackageException e) {
                // The checked exception is rewrapped as an unchecked one with the same status and
                // reasons, so, for example, a 400 from the repository check reaches callers of
                // this method intact but as a runtime error.
                throw new PackageRuntimeException(e.getStatus(), e.getPublicReason(), e.getInternalReason(), e);
            }
        }
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        // Internal uploads skip the deploy status handling; storage rejections and IO errors both
        // become a 400 runtime exception that also wraps a checked PackageException with the same
        // message.
        if (isInternalUpload(isSystemGenerated, path)) {
            try {
                log.debug("Uploading internal artifact to repoKey: {}, path: {}", repoKey, path);
                internalRepositoryService.saveFileInternal(repoPath, inputStream);
            } catch (RepoRejectException | IOException e) {
                throw new PackageRuntimeException(400, e.getMessage(), e.getMessage(), new PackageException(400, e.getMessage(), e.getMessage(), e));
            }
        } else {
            deploy(inputStream, repoPath);
        }
    }

    private boolean isInternalUpload(boolean isSystemGenerated, String path) {
        log.debug("Checking if path {} is internal upload", path);
        // True for any path recognised as internal metadata; otherwise all three must hold: the
        // configuration flag is on, the context marks the file system-generated, and the current
        // user is authenticated as system. Example: an upload with isSystemGenerated true but a
        // non-system login still goes to deploy.
        return InternalMetadataChecker.isInternalMetadata(path) ||
                (ConstantValues.packageHandlerInternalFilesChargeFix.getBoolean() && isSystemGenerated &&
                        securityService.isAuthenticatedAsSystem());
    }

    private void deploy(InputStream inputStream, RepoPath repoPath) throws PackageException {
        StatusHolder deploy = internalRepositoryService.deploy(repoPath, inputStream);
        // A null status counts as success; only an error status is mapped, by its code and
        // message, into a thrown package exception.
        if (deploy != null && deploy.isError()) {
            PhExceptionMapper.throwPackageException(deploy.getStatusCode(), deploy.getStatusMsg());
        }
    }

    @Override
    public RepoResource uploadToVirtualOrRemoteCache(String repoKey, String path, InputStream inputStream) throws PackageException {
        return uploadToVirtualOrRemoteCache(repoKey, path, inputStream, false);
    }

    @Override
    public RepoResource uploadToVirtualOrRemoteCache(String repoKey, String path, InputStream inputStream, boolean logTraffic) throws PackageException {
        // The repository check runs before the try block, so its not-found and 400 exceptions
        // reach the caller unchanged, while any failure during the save or the traffic logging
        // becomes a 500 with the cause's message as the internal reason.
        StoringRepo<?, ?> storingRepo = getRemoteOrVirtualStoringRepo(repoKey);
        try {
            RepoResource savedResource = saveResourceLocally(repoKey, path, inputStream, storingRepo);
            if (logTraffic) {
                logRemoteCacheUploadTrafficIfNeeded(savedResource, storingRepo);
            }
            return savedResource;
        } catch (Exception e) {
            throw new PackageException(500, "internal server error", e.getMessage(), e);
        }
    }

    public PackageArtifact uploadToVirtualOrRemoteCacheV2(String repoKey, String path, InputStream inputStream) throws PackageException {
        return uploadToVirtualOrRemoteCacheV2(repoKey, path, inputStream, false);
    }

    /**
     * Same flow as the RepoResource variant, but it converts the saved resource into a package
     * artifact typed by the repository's configured package type.
     */
    public PackageArtifact uploadToVirtualOrRemoteCacheV2(String repoKey, String path, InputStream inputStream, boolean logTraffic) throws PackageException {
        StoringRepo<?, ?> storingRepo = getRemoteOrVirtualStoringRepo(repoKey);
        try {
            RepoResource uploadRes = saveResourceLocally(repoKey, path, inputStream, storingRepo);
            if (logTraffic) {
                logRemoteCacheUploadTrafficIfNeeded(uploadRes, storingRepo);
            }
            // The configured type name is upper-cased to match a PackageType constant; a name with
            // no matching constant throws IllegalArgumentException, which the catch below turns
            // into a 500.
            return PackageArtifactMapper.artifact(uploadRes, PackageType.valueOf(storingRepo.getRepoConfig().getPackageType().getType().toUpperCase()));
        } catch (Exception e) {
            throw new PackageException(500, "internal server error", e.getMessage(), e);
        }

    }

    /**
     * Builds file info for the target path and asks for trusted checksums before saving, then
     * stores the stream in the given storing repository and returns the stored resource.
     */
    private RepoResource saveResourceLocally(String repoKey, String path, InputStream inputStream, StoringRepo<?, ?> storingRepo) throws IOException, RepoRejectException {
        MutableFileInfo fileInfo = InfoFactoryHolder.get().createFileInfo(RepoPathFactory.create(repoKey, path));
        fileInfo.createTrustedChecksums();
        FileResource repoResource = new FileResource(fileInfo);
        SaveResourceContext saveContext = (new SaveResourceContext.Builder(repoResource, inputStream)).build();
        return this.internalRepositoryService.saveResource(storingRepo, saveContext);
    }

    private void logRemoteCacheUploadTrafficIfNeeded(RepoResource savedResource, StoringRepo<?, ?> storingRepo) {
        // Non-cache repositories record no traffic even when the caller asked for logging.
        if (!storingRepo.isCache()) {
            return;
        }

        // The stored size fills the size, requested and transferred fields alike; the client
        // address comes from the current HTTP request.
        long size = savedResource.getSize();
        TrafficEntry trafficEntry = TrafficEntry.builder()
                .action(TrafficEntry.TrafficAction.UPLOAD)
                .actor(TrafficEntry.TrafficActor.USER)
                .redirectTarget(TrafficEntry.TrafficTarget.DIRECT)
                .userAddress(HttpUtils.getRemoteClientAddress())
                .repoPath(savedResource.getRepoPath().getId())
                .size(size)
                .requestedSize(size)
                .transferredSize(size)
                .build();
        trafficService.handleTrafficEntry(trafficEntry);
    }

    private StoringRepo<?, ?> getRemoteOrVirtualStoringRepo(String repoKey) throws PackageException {
        StoringRepo<?, ?> storingRepo = internalRepositoryService.storingRepositoryByKey(repoKey);
        if (storingRepo == null) {
            throw new PackageRepoNotFoundException("Storing repository " + repoKey + " not found");
        }
        // Rejects only repositories that are real and not cache, so cache repositories and
        // non-real repositories pass; an unknown key has already failed above with a not-found
        // exception.
        if (!storingRepo.isCache() && storingRepo.isReal()) {
            throw new PackageException(400, "Bad request", "Bad request: internal uploads allowed only to remote-cache and virtual repos");
        }
        return storingRepo;
    }

    /**
     * Unlike upload, this goes through the upload service with a fully built deploy request and
     * returns the HTTP response that service filled in.
     */
    public Response uploadWithResponse(PackageUploadContext context) throws PackageException {
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        ArtifactoryDeployRequest req = buildArtifactoryRequest(context);
        try {
            // An activity group the caller has already set is kept; "upload" is only a default.
            if (CurrentActivity.GROUP.get() == null) {
                CurrentActivity.GROUP.put("upload");
            }
            uploadService.upload(req, res);
            return res.build();
        } catch (RestException e) {
            throw new PackageException(e.getStatusCode(), e.getMessage(), e.getMessage());
        } catch (IOException | RepoRejectException e) {
            log.error(e.getMessage(), e);
            throw new PackageException(400, e.getMessage(), e.getMessage());
        }
    }

    @Nonnull
    public File getTempUploadDir() {
        return ArtifactoryHome.get().getTempUploadDir();
    }

    @Nonnull
    private ArtifactoryDeployRequest buildArtifactoryRequest(PackageUploadContext context) {
        // Properties come from the context attributes and the length from contentLength below; the
        // request headers are then copied and checksum headers added.
        Properties properties = parseUploadProperties(context);
        ArtifactoryDeployRequest req = new ArtifactoryDeployRequestBuilder(RepoPathFactory.create(context.getRepoKey(), context.getPath()))
                .inputStream(context.getContent())
                .properties(properties)
                .contentLength(contentLength(context))
                .build();

        Map<String, String> headers = Maps.newHashMap();
        headers.putAll(context.getRequestHeaders());
        // Checksum headers are added after the request headers are copied, so a non-blank checksum
        // replaces a header with exactly the same name, and blank or null checksums leave any
        // copied header alone. Because the map keys are case-sensitive, a differently cased header
        // from the request stays alongside.
        if (StringUtils.isNotBlank(context.getSha1())) {
            headers.put("X-Checksum-Sha1", context.getSha1());
        }
        if (StringUtils.isNotBlank(context.getSha256())) {
            headers.put("X-Checksum-Sha256", context.getSha256());
        }
        if (StringUtils.isNotBlank(context.getMd5())) {
            headers.put("X-Checksum-Md5", context.getMd5());
        }

        req.addHeaders(headers);

        req.setSkipPackageUsageTrack(context.isSkipPackageUsageTrack());
        return req;
    }

    private long contentLength(PackageUploadContext context) {
        // An explicit positive length from the context wins; zero or a negative value falls back
        // to the headers. Example: length 0 with a "content-length: 1024" header gives 1024, and
        // with no such header the default string "-1" gives -1.
        if (context.getContentLength() > 0) {
            return context.getContentLength();
        }

        Map<String, String> headers = context.getRequestHeaders();
        String headerValue = headers.entrySet().stream()
                .filter(entry -> "Content-Length".equalsIgnoreCase(entry.getKey()))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse("-1");
        try {
            // A non-numeric header such as "abc" is logged and yields -1 instead of failing the
            // upload.
            return Long.parseLong(headerValue);
        } catch (NumberFormatException e) {
            // header value is not a number
            log.warn("Content-Length header value is not a number: '{}', path: {}", headerValue, context.getPath());
            return -1;
        }
    }

    private Properties parseUploadProperties(PackageUploadContext context) {
        SetMultimap<String, String> contextAttributes = context.getAttributes();

        Properties properties = InfoFactoryHolder.get().createProperties();
        // Properties is cast to its mutable form so that every key-value pair of the attribute
        // multimap can be put; a key with several values is passed once per value.
        contextAttributes.forEach(((MutablePropertiesInfo) properties)::put);

        return properties;
    }
}
