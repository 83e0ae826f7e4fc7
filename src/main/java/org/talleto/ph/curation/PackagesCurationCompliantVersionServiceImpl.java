/*
 * Serves curation-filtered package metadata for remote Maven, Gradle, SBT and Gems repositories:
 * it asks the curation service which versions are blocked and returns metadata with those versions
 * removed. getCuratedMetadataResource is the entry point; it checks for a cached curated copy and
 * a forbidden marker, then createCuratedMetadataAndRepoResource takes a per-path lock and
 * handleCuratedMetadataCreation builds the result from the origin stream. In build mode the
 * curated file is uploaded to the remote cache; in pass-through mode it is returned from memory
 * and nothing is stored. A blocked package leaves an empty forbidden marker beside the curated
 * path, and a later successful save deletes it. Most failures end in null so the original resource
 * is served, while PackageBlockedByCurationException is rethrown at every level shown here.
 */
package org.talleto.ph.curation;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.ph.acl.exception.PackageBlockedByCurationException;
import com.jfrog.ph.acl.exception.PackageCurationException;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageExpiredException;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageDownloadContext;
import com.jfrog.ph.acl.model.PackageUploadContextImpl;
import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.jfrog.ph.acl.service.PackageCurationService;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.service.PackageSecurityService;
import com.jfrog.ph.acl.service.PackageUploadService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.curation.packages.PackageVersionCurationController;
import org.talleto.addon.curation.packages.PackagesCurationCompliantVersionService;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.ConstantValues;
import org.talleto.common.guard.ConflictsGuardProvider;
import org.talleto.common.repo.PackageType;
import org.talleto.curation.CurationPassThroughUtils;
import org.talleto.curation.gems.GemsPackageVersionCurationController;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.maven.curation.GAVCPackageVersionCurationController;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RemoteRepoBase;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.FileResource;
import org.talleto.resource.ResolvedResource;
import org.jfrog.common.concurrency.ConflictsGuard;

@Slf4j
public class PackagesCurationCompliantVersionServiceImpl<T extends PackagesCurationMetadataWrapper>
        implements PackagesCurationCompliantVersionService {

    /**
     * Calls the blocked-versions filter and reports whether filtering is enabled for a repo key.
     */
    private final PackageCurationService packageCurationService;
    /**
     * Reads cached curated resources and forbidden-marker artifacts.
     */
    private final PackageArtifactService packageArtifactService;
    /**
     * Writes curated metadata to the virtual or remote cache and uploads forbidden markers.
     */
    private final PackageUploadService packageUploadService;
    /**
     * Resolves remote-cache repo keys, remote URLs, marker existence, marker properties and marker
     * removal.
     */
    private final PackageRepoService packageRepoService;
    private final PackageSecurityService packageSecurityService;
    /**
     * Supplies the named ConflictsGuard whose per-key locks serialize curated metadata creation.
     */
    private final ConflictsGuardProvider<String> conflictsGuardProvider;

    /**
     * One guard name is shared by every repo and path; the lock key built per request is what
     * separates them.
     */
    private static final String PACKAGE_METADATA_CURATION_LOCK = "PACKAGE-METADATA-CURATION";
    /**
     * A marker carries no content: its presence means blocked, and any custom message is stored as
     * a "message" property.
     */
    private static final byte[] EMPTY_MARKER_CONTENT = new byte[0];

    public PackagesCurationCompliantVersionServiceImpl(PackageCurationService packageCurationService,
                                                       PackageArtifactService packageArtifactService,
                                                       PackageUploadService packageUploadService,
                                                       PackageRepoService packageRepoService,
                                                       PackageSecurityService packageSecurityService,
                                                       ConflictsGuardProvider<String> conflictsGuardProvider) {
        this.packageCurationService = packageCurationService;
        this.packageArtifactService = packageArtifactService;
        this.packageUploadService = packageUploadService;
        this.packageRepoService = packageRepoService;
        this.packageSecurityService = packageSecurityService;
        this.conflictsGuardProvider = conflictsGuardProvider;
    }

    /**
     * Builds a new controller on each call and returns null for other repo types, which callers
     * treat as no curation.
     */
    @VisibleForTesting
    PackageVersionCurationController<T> getPackageVersionCurationController(RepoType repoType) {
        return switch (repoType) {
            // Gradle and SBT use the same GAVC controller as Maven but pass their own PackageType.
            case Maven, Gradle, SBT -> createGAVCController(mavenMetadataRepoTypeToCurationPackageType(repoType));
            case Gems -> createGemsController();
            default -> {
                log.debug("No curation compliant version controller available for package type: {}", repoType);
                yield null;
            }
        };
    }

    /**
     * Only the three Maven-style repo types map; any other type throws, so this must be extended
     * together with the switch above.
     */
    @VisibleForTesting
    static PackageType mavenMetadataRepoTypeToCurationPackageType(RepoType repoType) {
        return switch (repoType) {
            case Maven -> PackageType.MAVEN;
            case Gradle -> PackageType.GRADLE;
            case SBT -> PackageType.SBT;
            default -> throw new IllegalArgumentException("Unsupported maven-metadata curation repo type: "
                    + repoType + ". Add mapping in getPackageVersionCurationController and "
                    + "mavenMetadataRepoTypeToCurationPackageType.");
        };
    }

    /**
     * The concrete controller's type argument cannot be proven to be T, so the result is cast
     * through the raw type without a check.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PackageVersionCurationController<T> createGAVCController(PackageType curationPackageType) {
        return (PackageVersionCurationController<T>) (PackageVersionCurationController) new GAVCPackageVersionCurationController(packageSecurityService,
                packageArtifactService, curationPackageType);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PackageVersionCurationController<T> createGemsController() {
        return (PackageVersionCurationController<T>) (PackageVersionCurationController) new GemsPackageVersionCurationController(
                packageSecurityService, packageArtifactService);
    }

    /**
     * Runs handleCuratedMetadataCreation under a lock keyed by repo, curated path and mode, so
     * only one thread builds a given curated file at a time. A null from the handler is returned
     * as is; a blocked package is rethrown; any other outcome, including a lock timeout, ends in
     * the PackageCurationException below.
     */
    private RepoResource createCuratedMetadataAndRepoResource(PackageVersionCurationController<T> controller,
                                                             String remoteUrl, InternalRequestContext requestContext,
                                                             RemoteRepoBase<?, ?> repo,
                                                             RepoResource res,
                                                             boolean passThrough) throws PackageException {
        // Resolve repo key (handles remote-cache key resolution)
        String repoKey = PackagesCurationCompliantVersionUtil.getRepoKeyWithoutCache(
                res.getRepoKey(),
                repo.getRepositoryService());

        // Compute curated path and lock key per mode to avoid pass/build collisions.
        String curatePath = controller.getCuratedFilePath(new PackageDownloadContext(repoKey, res.getPath()));
        String curatedLockKey = PackagesCurationCompliantVersionUtil.getCuratedLockKey(
                repoKey,
                curatePath,
                passThrough ? PackagesCurationCompliantVersionUtil.CurationLockKind.PASS_THROUGH
                        : PackagesCurationCompliantVersionUtil.CurationLockKind.BUILD);

        // Get a conflicts guard and lock on the curated path to avoid multiple threads trying to create the same curated metadata
        ConflictsGuard<String> conflictsGuard = conflictsGuardProvider.getConflictsGuard(PACKAGE_METADATA_CURATION_LOCK);
        // The wait for the lock, in seconds, comes from configuration; a thread that times out
        // does not build anything.
        int curatedLockTimeoutSec = ConstantValues.curatedVersionsCacheLockPeriodSeconds.getInt();
        boolean locked = false;
        try {
            log.debug("Trying to lock on curated key: {}", curatedLockKey);
            locked = conflictsGuard.tryToLock(curatedLockKey, curatedLockTimeoutSec, TimeUnit.SECONDS);
            // Returning here still runs the finally block, so the lock is released before the
            // caller sees the result.
            if (locked) {
                return handleCuratedMetadataCreation(controller, curatePath, remoteUrl, requestContext, repo, res,
                        passThrough);
            } else {
                // A timed-out thread falls through to the exception at the end of the method.
                log.debug("Failed to lock on curated key: {} after {} seconds, returning original package stream",
                        curatedLockKey, curatedLockTimeoutSec);
            }
        } catch (PackageBlockedByCurationException e) {
            // Rethrown before the catch-all below so a block decision is not turned into the
            // generic curation failure.
            throw e;
        } catch (InterruptedException e) {
            log.debug("Interrupted while trying to lock on curated key: {}", curatedLockKey, e);
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Catches PackageException, IOException, and any other unexpected errors; falls through to the failure below.
            log.warn("There was an issue while trying to handle the curated file path: {}, with a message: {}",
                    curatePath, e.getMessage());
            log.debug("", e);
        } finally {
            try {
                // Unlock only a key this thread acquired; releasing a key held by another thread
                // would let two builds run at once.
                if (locked) {
                    conflictsGuard.unlock(curatedLockKey);
                    log.debug("Unlocking curated file path: {}", curatedLockKey);
                }
            } catch (Exception e) {
                // Unlock errors are logged rather than thrown so they cannot replace the result or
                // exception already in flight.
                log.error("Failed to unlock curated file path: {}", curatedLockKey, e);
            }
        }
        // Reached after a lock timeout, an interrupt, or a non-block exception from the handler.
        throw new PackageCurationException(
                String.format("Failed to create curated metadata for repo: %s, path: %s", repoKey, curatePath));
    }

    /**
     * Builds curated metadata under the lock: reads the origin stream, asks the curation service
     * for blocked versions, and turns the response into a curated model. The result is null
     * whenever nothing can or needs to be filtered; otherwise it is a cached file resource or, in
     * pass-through mode, an in-memory one.
     */
    private RepoResource handleCuratedMetadataCreation(PackageVersionCurationController<T> controller,
                                                      String curatePath, String remoteUrl,
                                                      InternalRequestContext requestContext,
                                                      RemoteRepoBase<?, ?> repo, RepoResource res,
                                                      boolean passThrough)
            throws RepoRejectException, IOException, PackageCurationException, PackageNotFoundException {
        String repoKey = PackagesCurationCompliantVersionUtil.getRepoKeyWithoutCache(
                res.getRepoKey(),
                repo.getRepositoryService());
        // The marker is looked up under the remote-cache key, while getResourceFromCache resolves
        // that key itself from repoKey.
        String remoteCacheRepoKey = packageRepoService.getRemoteCacheRepoKey(repoKey);

        // The caller ran these checks before taking the lock; they are repeated because the thread
        // that held the lock may have written a marker or cached file in the meantime. Under the
        // lock the marker is checked before the cache, the reverse of the caller's order.
        if (!passThrough) {
            // Secondary check under lock: throw if a forbidden marker now exists
            throwIfForbiddenMarkerPresent(controller, remoteCacheRepoKey, curatePath, res.getPath());
            // Secondary check under lock: return if cache now has the curated file (another thread cached it meanwhile)
            RepoResource cachedCuratedRepoResource = getResourceFromCache(repoKey, curatePath);
            if (cachedCuratedRepoResource != null) {
                return cachedCuratedRepoResource;
            }
        }

        log.info("Building compliant version metadata for repo: {}, path: {}", repoKey, curatePath);
        T curatedMetadataWrapper;
        // The origin stream is closed when this block ends, so everything that reads it must
        // happen inside.
        try (InputStream originPkgStream = repo.getResourceStreamHandle(requestContext, res).getInputStream()) {
            T originMetadataWrapper = controller.getMetadataModelOrigin(originPkgStream);
            CurationRequest curationRequest = controller.createMetadataCurationRequest(originMetadataWrapper, repoKey, remoteUrl);
            // The pass-through header is also passed on to the curation service inside the
            // request.
            if (CurationPassThroughUtils.isPassThroughHeaderPresent(requestContext.getRequestHeaders())) {
                curationRequest = curationRequest.withPassThrough(true);
            }

            // A null response here means the service call failed.
            CurationResponse curationResponse = getCurationResponse(curatePath, repoKey, curationRequest);
            // For a null response, or one that verifyCurationResponse rejects, null is returned:
            // no cache write and no marker, so the caller serves the original metadata.
            if (!PackagesCurationCompliantVersionUtil.verifyCurationResponse(curationResponse)) {
                if (curationResponse != null) {
                    curationRequest.packages().forEach(pkg ->
                            log.info("Curation request for package: {} contains {} versions to check"
                                            + " but there are no version to block, returning original package stream",
                                    pkg.packageName(), pkg.versions().size()));
                } else {
                    log.debug("Curation response is null for repo: {}, path: {}, returning original package stream",
                            repoKey, curatePath);
                }
                return null;
            }

            // Logging only: for each requested package, the first blocked entry with the same name
            // gives the count of blocked versions.
            curationRequest.packages().forEach(pkg ->
                    curationResponse.blockedPackages().stream()
                            .filter(blockedPkg -> pkg.packageName().equals(blockedPkg.packageName()))
                            .findFirst()
                            .ifPresent(blockedPackage ->
                                    log.info("Curation request for package: {} contains {} versions to check"
                                                    + " and received {} versions to block",
                                            pkg.packageName(), pkg.versions().size(), blockedPackage.versions().size())));

            curatedMetadataWrapper = controller.getCuratedMetadataModel(curationResponse, originMetadataWrapper);
        } catch (PackageBlockedByCurationException e) {
            if (!passThrough) {
                saveForbiddenMarker(repoKey, curatePath, res.getPath(), e.getPublicReason());
            }
            throw e;
        } catch (PackageException e) {
            log.warn("Curation compliant version failed for repo: {}, path: {} with an error: {}", repoKey, curatePath,
                    e.getMessage());
            log.debug("", e);
            return null;
        }
        // Pass-through results are never written to the cache, so every pass-through request
        // builds its metadata again.
        if (passThrough) {
            return returnPassThroughCuratedResource(controller, curatedMetadataWrapper, res);
        }
        return saveInCacheAndReturnResource(controller, repoKey, curatePath,
                curatedMetadataWrapper, repo);
    }

    /**
     * Reads the whole curated stream into memory as a UTF-8 string and wraps it in a
     * ResolvedResource built from the original resource, so nothing is stored.
     */
    private RepoResource returnPassThroughCuratedResource(PackageVersionCurationController<T> controller,
                                                          T curatedMetadata,
                                                          RepoResource originalResource)
            throws IOException, PackageCurationException {
        try (InputStream curatedMetadataStream = controller.toInputStream(curatedMetadata)) {
            String content = new String(curatedMetadataStream.readAllBytes(), StandardCharsets.UTF_8);
            return new ResolvedResource(originalResource, content);
        }
    }

    /**
     * Times the service call for debug logging. Any exception becomes a null response, which the
     * handler treats as nothing to filter.
     */
    private CurationResponse getCurationResponse(String curatePath, String repoKey, CurationRequest curationRequest) {
        try {
            log.debug("Executing curation filter blocked versions request for repo: {}, path: {}", repoKey, curatePath);
            long startTime = System.currentTimeMillis();
            CurationResponse curationResponse = packageCurationService.filterBlockedVersions(curationRequest);
            long duration = System.currentTimeMillis() - startTime;
            log.debug("Curation compliant version request for repo: {}, path: {} took {} ms", repoKey, curatePath,
                    duration);
            return curationResponse;
        } catch (Exception error) {
            // Fail open: log the error and return null so the original package is served.
            log.warn("Curation compliant version request failed for repo: {}, path: {} with an error: {}",
                    repoKey, curatePath, error.getMessage());
            log.debug("", error);
            return null;
        }
    }

    /**
     * Saves the curated metadata to the cache and returns a file resource for it, or null when the
     * upload fails with a PackageException or the saved file cannot be found.
     */
    @Nullable
    private RepoResource saveInCacheAndReturnResource(PackageVersionCurationController<T> controller, String repoKey,
                                                      String curatePath, T curatedMetadata,
                                                      RemoteRepoBase<?, ?> repo) throws IOException {
        log.debug("Got curated metadata for repo: {}, path: {}, trying to save it.", repoKey, curatePath);
        // The marker is removed before the upload, so a package that is no longer blocked stops
        // being rejected from the marker alone.
        removeForbiddenMarker(repoKey, curatePath);
        try (InputStream curatedMetadataStream = controller.toInputStream(curatedMetadata)) {
            packageUploadService.uploadToVirtualOrRemoteCache(repoKey, curatePath, curatedMetadataStream);
            // The returned resource is read back from the remote-cache repo rather than built from
            // the uploaded stream.
            return createFileResource(repo, repoKey, curatePath);
        } catch (PackageException e) {
            log.warn("Failed to save compliant version metadata for repo: {}, path: {} with an error: {}", repoKey,
                    curatePath, e.getMessage());
            log.debug("", e);
            return null;
        }
    }

    /**
     * Looks the path up under the remote-cache key of repoKey; a missing item or a non-file path
     * gives null instead of an exception.
     */
    @VisibleForTesting
    RepoResource createFileResource(RemoteRepoBase<?,?> repo, String repoKey, String curatePath) throws PackageNotFoundException {
        try {
            FileInfo fileInfo = repo.getRepositoryService().getFileInfo(RepoPathFactory.create(packageRepoService.getRemoteCacheRepoKey(repoKey), curatePath));
            return new FileResource(fileInfo);
        } catch (ItemNotFoundRuntimeException | FileExpectedException e) {
            log.warn("Failed to find or create the file for compliant version metadata resource for repo: {}, path: {} with an error: {}", repoKey, curatePath, e.getMessage());
            log.debug("", e);
            return null;
        }
    }

    /**
     * Checks in order: a controller exists for the repo's package type and wants this path, the
     * curation service has filtering enabled for the repo key, and the repo stores artifacts
     * locally. The first failing check returns false; only the last one logs a warning.
     */
    @Override
    public boolean canCallFilterBlockedVersions(RepoResource res, RemoteRepoBase<?, ?> remoteRepo) {
        PackageVersionCurationController<T> controller = getPackageVersionCurationController(
                ((RemoteRepoConfig)remoteRepo.getRepoConfig()).getPackageType());
        if (controller == null || !controller.shouldCheckForCuration(res.getPath())) {
            log.debug("No curation compliant version controller available for package type: {} or curation check is not required for path: {}",
                    ((RemoteRepoConfig)remoteRepo.getRepoConfig()).getPackageType(), res.getPath());
            return false;
        }
        if (!packageCurationService.canCallFilterBlockedVersions(
                PackagesCurationCompliantVersionUtil.getRepoKeyWithoutCache(res.getRepoKey(),
                        remoteRepo.getRepositoryService()))) {
            log.debug("Curation compliant version is disabled for repo: {}", res.getRepoKey());
            return false;
        }
        if (!remoteRepo.isStoreArtifactsLocally()) {
            log.warn("Repository {} is not configured to store artifacts locally. Skipping curation compliant version check.", remoteRepo.getKey());
            return false;
        }
        return true;
    }

    /**
     * Entry point: null means serve the original resource, and a blocked package surfaces as
     * PackageBlockedByCurationException. In build mode a fresh cached copy is returned without
     * calling the service; otherwise the lock-guarded build runs.
     */
    @Override
    @Nullable
    public RepoResource getCuratedMetadataResource(InternalRequestContext requestContext,
                        RemoteRepoBase<?, ?> repo,
                        RepoResource res) throws PackageBlockedByCurationException {
        // Early return for not found resources
        if (!res.isFound()) {
            return null;
        }

        // Early return if no controller is available for this package type
        PackageVersionCurationController<T> controller = getPackageVersionCurationController(
                ((RemoteRepoConfig)repo.getRepoConfig()).getPackageType());
        if (controller == null) {
            return null;
        }

        try {
            String repoKey = PackagesCurationCompliantVersionUtil.getRepoKeyWithoutCache(
                    res.getRepoKey(),
                    repo.getRepositoryService());
            // Pass-through is taken from the request header; it decides whether the cache and
            // markers are consulted and whether the result is stored.
            boolean passThrough = CurationPassThroughUtils.isPassThroughHeaderPresent(requestContext.getRequestHeaders());

            String remoteUrl = PackagesCurationCompliantVersionUtil.extractRemoteUrl(repoKey, packageRepoService);
            // Without a remote URL there is nothing to put in the curation request, so no curation
            // is done.
            if (StringUtils.isBlank(remoteUrl)) {
                return null;
            }
            // The resource path is appended directly, with no separator inserted: a URL U and a
            // path P become the single string UP.
            remoteUrl += res.getPath();

            String curatePath = controller.getCuratedFilePath(new PackageDownloadContext(repoKey, res.getPath()));

            String remoteCacheRepoKey = packageRepoService.getRemoteCacheRepoKey(repoKey);

            // Build mode checks the cache first, so a fresh cached curated file is served even
            // when a forbidden marker also exists.
            if (!passThrough) {
                RepoResource cachedResource = getResourceFromCache(repoKey, curatePath);
                if (cachedResource != null) {
                    return cachedResource;
                }

                throwIfForbiddenMarkerPresent(controller, remoteCacheRepoKey, curatePath, res.getPath());
            }

            return createCuratedMetadataAndRepoResource(controller, remoteUrl, requestContext, repo, res, passThrough);

        } catch (PackageBlockedByCurationException e) {
            // Per-package blocks are considered intentional allow/deny decisions and should not fail open.
            throw e;
        } catch (PackageException e) {
            // Other curation-compliant version metadata failures should fail open and return the unfiltered resource.
            log.debug("Failed to create curated metadata for repo: {}, path: {} with an error: {}",
                    res.getRepoKey(), res.getPath(), e.getMessage());
            return null;
        }
    }

    /**
     * Returns the cached curated resource only when it is found and not expired; an expired copy
     * gives null, so the caller rebuilds it. A lookup failure also gives null.
     */
    @Nullable
    @VisibleForTesting
    RepoResource getResourceFromCache(String repoKey, String curatePath) {
        RepoResource cachedCuratedRepoResource;
        try {
            log.debug("Trying to get cached curated metadata stream for repo: {}, path: {}", repoKey, curatePath);
            cachedCuratedRepoResource = (RepoResource) packageArtifactService.getResource(
                    new PackageDownloadContext(packageRepoService.getRemoteCacheRepoKey(repoKey), curatePath));
        } catch (PackageException | ClassCastException e) {
            // RepoResource isn't part of the curation library, so a ClassCastException is caught as well.
            log.debug("Failed to get cached curated metadata for repo: {}, path: {}", repoKey, curatePath, e);
            return null;
        }

        if (cachedCuratedRepoResource.isFound() && !cachedCuratedRepoResource.isExpired()) {
            log.debug("Found cached curated metadata for repo: {}, path: {}", repoKey, curatePath);
            return cachedCuratedRepoResource;
        }

        log.debug("Cached curated metadata for repo: {}, path: {} is expired or not found.", repoKey, curatePath);
        return null;
    }

    /**
     * Throws through the controller when a forbidden marker exists under the remote-cache key. A
     * missing or expired marker, or any other read error, is treated as no marker and the method
     * returns normally.
     */
    private void throwIfForbiddenMarkerPresent(PackageVersionCurationController<T> controller,
                                               String remoteCacheRepoKey,
                                               String curatePath,
                                               String metadataPath)
            throws PackageBlockedByCurationException {
        String forbiddenMarkerPath = PackagesCurationCompliantVersionUtil.getForbiddenMarkerPath(curatePath);
        String message;
        try {
            PackageArtifact marker = packageArtifactService.getArtifact(remoteCacheRepoKey, forbiddenMarkerPath);
            message = resolveForbiddenMessage(marker, metadataPath);
        } catch (PackageNotFoundException | PackageExpiredException e) {
            log.debug("Forbidden marker not found or expired for repo: {}, path: {}. Status: {}, message: {}",
                    remoteCacheRepoKey, forbiddenMarkerPath, e.getStatus(), e.getMessage());
            return;
        } catch (PackageException e) {
            log.debug("Failed to read forbidden marker for repo: {}, path: {}", remoteCacheRepoKey, forbiddenMarkerPath);
            return;
        }

        log.debug("Forbidden marker found for repo: {}, path: {}", remoteCacheRepoKey, forbiddenMarkerPath);
        controller.throwPackageBlockedByCurationException(message);
    }

    /**
     * Uses the first value of the marker's "message" property; a missing property map, a missing
     * key or a blank value falls back to the default message for the metadata path.
     */
    private String resolveForbiddenMessage(PackageArtifact marker, String metadataPath) {
        Collection<String> messageValues = marker.getProperties() == null
                ? null
                : marker.getProperties().get("message");
        String propertyMessage = null;
        if (messageValues != null) {
            propertyMessage = messageValues.stream().findFirst().orElse(null);
        }

        if (StringUtils.isNotBlank(propertyMessage)) {
            return propertyMessage;
        }

        return PackagesCurationCompliantVersionUtil.getDefaultForbiddenMessage(null, metadataPath);
    }

    /**
     * Uploads an empty, system-generated marker at the forbidden-marker path. The message property
     * is added only when it differs from the default, because resolveForbiddenMessage rebuilds the
     * default when no property is present. For example, a blank public reason stores the default
     * message, so the marker gets no property.
     */
    private void saveForbiddenMarker(String repoKey,
                                     String curatePath,
                                     String metadataPath,
                                     String curationMessage) {
        String forbiddenMarkerPath = PackagesCurationCompliantVersionUtil.getForbiddenMarkerPath(curatePath);
        String defaultMessage = PackagesCurationCompliantVersionUtil.getDefaultForbiddenMessage(null, metadataPath);
        String messageToStore = StringUtils.isBlank(curationMessage) ? defaultMessage : curationMessage;

        try {
            log.debug("Saving forbidden marker for repo: {}, path: {}", repoKey, forbiddenMarkerPath);
            PackageUploadContextImpl uploadContext = new PackageUploadContextImpl(repoKey, forbiddenMarkerPath)
                    .setContent(new ByteArrayInputStream(EMPTY_MARKER_CONTENT))
                    .setSystemGenerated(true);
            packageUploadService.upload(uploadContext);
            if (!messageToStore.equals(defaultMessage)) {
                packageRepoService.addAttribute(
                        repoKey,
                        forbiddenMarkerPath,
                        "message",
                        Set.of(messageToStore));
            }
        } catch (Exception ex) {
            log.warn("Failed to save forbidden marker for repo: {}, path: {} ({})",
                    repoKey, forbiddenMarkerPath, ex.getMessage());
            log.debug("", ex);
        }
    }

    /**
     * Deletes the marker only if it exists locally; a missing marker or any failure is logged at
     * debug, so saving the curated file is never stopped.
     */
    private void removeForbiddenMarker(String repoKey, String curatePath) {
        String forbiddenMarkerPath = PackagesCurationCompliantVersionUtil.getForbiddenMarkerPath(curatePath);
        try {
            if (packageRepoService.existLocally(repoKey, forbiddenMarkerPath)) {
                packageRepoService.undeployArtifact(repoKey, forbiddenMarkerPath);
                log.debug("Removed forbidden marker for repo: {}, path: {}", repoKey, forbiddenMarkerPath);
            } else {
                log.debug("Forbidden marker does not exist for repo: {}, path: {}", repoKey, forbiddenMarkerPath);
            }
        } catch (Exception e) {
            log.debug("Forbidden marker not removed for repo: {}, path: {} ({})",
                    repoKey, forbiddenMarkerPath, e.getMessage());
        }
    }

}
