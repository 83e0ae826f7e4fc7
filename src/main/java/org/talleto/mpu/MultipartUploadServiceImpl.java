package org.talleto.mpu;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.ConstantValues;
import org.talleto.engine.ChecksumDeployTokenExtension;
import org.talleto.exception.http.ForbiddenException;
import org.talleto.exception.http.NotFoundException;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.mpu.cleanup.MultipartUploadCleanupJob;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.DownloadPerfCounters;
import org.talleto.request.RequestThreadLocal;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.common.JsonUtils;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadData;
import org.jfrog.storage.mpu.entity.MultipartUploadStatus;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;
import org.slf4j.MDC;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Implementation for the Multipart-Upload (MPU) service.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MultipartUploadServiceImpl implements MultipartUploadService, ContextCreationListener {
    static final String FEATURE_DISABLED_MESSAGE = "Multipart upload unsupported";
    static final String FORBIDDEN_DEPLOY_MESSAGE = "The user is not allowed to deploy to this location";
    /**
     * Scope and audience for every MPU token; the checksum deploy token reuses this audience but
     * gets its own write scope.
     */
    private static final List<String> MPU_SCOPES = List.of("internal:mpu:x");
    private static final List<String> MPU_AUDIENCE = List.of("jfrt@*");

    private final AuthorizationService authorizationService;
    private final SecurityService securityService;
    private final AccessService accessService;
    private final ArtifactoryBinaryService binaryService;
    private final ProjectsService projectsService;
    private final RepositoryService repositoryService;
    private final TaskService taskService;
    private final ConfigsService configsService;

    /**
     * Generate an authentication token required for running multipart upload.
     *
     * @param repoKey    the key of the repository used for the upload
     * @param path       a sub-path in the repository for the upload
     * @param partSizeMB the part-size in MB
     * @return the token value
     * @throws NotFoundException if feature disabled
     * @throws ForbiddenException if the user doesnt have deploy permissions on the target repo
     * @throws MultipartTokenCreationException if the token could not be created
     */
    @Nonnull
    public String generateToken(@Nonnull String repoKey,
                                @Nonnull String path,
                                int partSizeMB) {
        // A disabled feature surfaces as NotFoundException, so the endpoint looks absent rather
        // than forbidden.
        assertFeatureEnabled();

        // Permission is checked on the effective path, where a virtual repo resolves to its
        // default deployment repo. The token extension below records the same effective path.
        RepoPath repoPath = getRepoPath(repoKey, path);
        // A missing repo and a denied deploy both end in the same ForbiddenException at the
        // bottom; only the log line tells them apart.
        if (repositoryService.repoExists(repoKey)) {
            if (authorizationService.canDeploy(repoPath)) {
                // The upload is initiated in the binary store before the token exists; its
                // uploadId and temp path travel inside the token extension.
                MultipartUploadInitiateResponse mpuInitiateResponse = binaryService.initiateMultipartUpload(repoKey, partSizeMB);
                log.debug("Initiate response from binary store: {}", mpuInitiateResponse);

                // The token belongs to the current user, cannot be refreshed and lives for
                // mpuTokenExpirySecs.
                UserTokenSpec userTokenSpec = UserTokenSpec.create(securityService.currentUsername())
                        .scope(MPU_SCOPES)
                        .audience(MPU_AUDIENCE)
                        .expiresIn(ConstantValues.mpuTokenExpirySecs.getLong())
                        .refreshable(false)
                        .extension(createTokenExtension(repoPath, mpuInitiateResponse));
                try {
                    // Token creation runs as system, and any exception from it is wrapped in
                    // MultipartTokenCreationException.
                    return securityService.callAsSystem(() -> accessService.createToken(userTokenSpec, true, true)).getTokenValue();
                } catch (Exception e) {
                    throw new MultipartTokenCreationException(e);
                }
            }
        } else {
            log.warn("Failed to generate token: repository doesnt exists");
        }
        throw new ForbiddenException(FORBIDDEN_DEPLOY_MESSAGE);
    }

    /**
     * Return the effective RepoPath for the given repoKey and path.
     * This translates virtual repository to the correct target repository.
     *
     * @param repoKey deployment repo key
     * @param path    deployment path
     * @return an effective RepoPath
     */
    @VisibleForTesting
    RepoPath getRepoPath(String repoKey, String path) {
        // Example: a virtual repo "v" whose default deployment repo is "local", with path
        // "a/b.bin", yields local:a/b.bin. A blank default, a non-virtual repo or an unknown key
        // keeps repoKey unchanged.
        RepoConfig repoConfig = repositoryService.repoConfigByKey(repoKey);
        if (repoConfig instanceof VirtualRepoConfig virtualRepoConfig) {
            String defaultDeploymentRepoKey = virtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();
            if (StringUtils.isNotBlank(defaultDeploymentRepoKey)) {
                return RepoPathFactory.create(defaultDeploymentRepoKey, path);
            }
        }
        return RepoPathFactory.create(repoKey, path);
    }

    /**
     * Serialize some useful data for the upload that can be passed to the binary service for future use.
     * <p>
     * The data serialized here will be transferred into the token's extension field.
     *
     * @param repoPath           the RepoPath for the upload
     * @param mpuInitiateResponse the initiate request's response from the binary store.
     * @return a JSON string representing the data
     */
    @Nonnull
    private String createTokenExtension(RepoPath repoPath, MultipartUploadInitiateResponse mpuInitiateResponse) {
        TokenExtension extension = new TokenExtension(
                repoPath.getRepoKey(),
                repoPath.getPath(),
                mpuInitiateResponse.uploadId(),
                mpuInitiateResponse.path()
        );
        // extractTokenExtension reads this JSON back as TokenExtension, so the two must stay
        // compatible for tokens already issued.
        return JsonUtils.getInstance().valueToString(extension);
    }

    /**
     * Generate a URL for uploading a single part.
     *
     * @param partNumber the part number to upload
     * @return a URL used to upload a part
     */
    @Nonnull
    public String urlPart(int partNumber) {
        // Requires the current request to be authenticated with a token from generateToken;
        // everything about the upload comes from its extension.
        TokenExtension extension = extractTokenExtension();
        // The trace id may be null when the request carries no trace context.
        String traceId = MDC.get("uber-trace-id");

        String repoKey = extension.repoKey();
        String projectKey = projectsService.getProjectKeyOfRepository(repoKey);
        String artifactPath = extension.repoPath();
        String username = securityService.currentUsername();
        // Looked up by the effective key stored in the token, so for a virtual repo this is its
        // default deployment repo's config.
        RepoConfig repoConfig = repositoryService.repoConfigByKey(repoKey);
        String repoType = repoConfig.getRepoType().typeNameLowercase();
        String packageType = repoConfig.getPackageType().getType();

        MultipartUploadParameters mpuParams = MultipartUploadParameters.builder()
                .uploadId(extension.uploadId())
                .partNumber(partNumber)
                .traceId(traceId)
                .repoKey(repoKey)
                .projectKey(projectKey)
                .artifactPath(artifactPath)
                .username(username)
                .repoType(repoType)
                .packageType(packageType)

                .originRepoKey(repoKey)
                .originProjectKey(projectKey)
                .originRepoType(repoType)
                .originPackageType(packageType)
                .build();
        return binaryService.generateUploadUrl(extension.tempPathKey(), mpuParams);
    }

    /**
     * Complete a multipart upload.
     *
     * @param response the response for returning any needed headers
     * @param sha1     sha1 checksum of the uploaded artifact
     * @throws IOException if the server is unable to complete the upload
     */
    public void complete(@Nonnull HttpServletResponse response, @Nonnull String sha1)
            throws IOException {
        TokenExtension extension = extractTokenExtension();
        // The upload is identified only by the token's uploadId and temp path; the caller supplies
        // nothing but the checksum.
        binaryService.completeMultipartUpload(extension.uploadId(), extension.tempPathKey(), sha1);
    }

    public MultipartStatusResult status() {
        TokenExtension extension = extractTokenExtension();
        Pair<MultipartUploadTask, String> multipartUploadStatus = binaryService.getMultipartUploadStatus(extension.uploadId());
        MultipartUploadTask task = multipartUploadStatus.getLeft();

        // Only a finished upload gets a checksum deploy token; any other status returns the task
        // with a null token.
        if (task.getStatus() == MultipartUploadStatus.Finished) {
            MultipartUploadData data = task.getData();
            // The artifact size is recorded only when this request has perf counters.
            DownloadPerfCounters metrics = RequestThreadLocal.getDownloadPerfCounters(true);
            if (metrics != null) {
                log.trace("Setting multipart upload artifact size to {}", data.getSize());
                metrics.setArtifactSizeBytes(data.getSize());
            }

            // Uses the size and checksums the binary store reported, not values from the client,
            // at the repo and path recorded in the token.
            String checksumDeployToken = generateMultipartUploadChecksumDeployToken(extension.repoKey(),
                    extension.repoPath(), data.getSha1(), data.getSha2());

            return new MultipartStatusResult(task, multipartUploadStatus.getRight(), checksumDeployToken);
        }

        return new MultipartStatusResult(task, multipartUploadStatus.getRight(), null);
    }

    /**
     * Generate a checksum deploy token for the uploaded artifact
     *
     * @param repoKey the repo key for the uploaded artifact
     * @param path the artifact's path
     * @param sha1 the uploaded artifact's SHA1 value
     * @param sha2 the uploaded artifact's SHA256 value
     * @return a checksum deploy token
     */
    @VisibleForTesting
    String generateMultipartUploadChecksumDeployToken(String repoKey, String path, String sha1, String sha2) {
        log.trace("Generating token for repo: {}, path: {}, sha1: {},  sha2: {}", repoKey, path, sha1, sha2);

        // Token allowing a checksum deploy of the uploaded artifact.
        UserTokenSpec userTokenSpec = UserTokenSpec.create(securityService.currentUsername())
                .scope(List.of("internal:checksum-deploy:w"))
                .audience(MPU_AUDIENCE)
                .expiresIn(ConstantValues.mpuChecksumDeployTokenExpirySecs.getLong())
                .refreshable(false)
                .extension(JsonUtils.getInstance().valueToString(new ChecksumDeployTokenExtension(repoKey, path, sha1, sha2)));
        try {
            // As in generateToken, creation runs as system and any failure becomes
            // MultipartTokenCreationException.
            return securityService.callAsSystem(() -> accessService.createToken(userTokenSpec, true, true)).getTokenValue();
        } catch (Exception e) {
            throw new MultipartTokenCreationException(e);
        }
    }

    public void abort() {
        TokenExtension extension = extractTokenExtension();
        binaryService.abortMultipartUpload(extension.uploadId(), extension.tempPathKey());
    }

    private void assertFeatureEnabled() {
        if (!isFeatureEnabled()) {
            throw new NotFoundException(FEATURE_DISABLED_MESSAGE);
        }
    }

    /**
     * Returns true if the multipart upload feature is enabled.
     * This is true if it is enabled in the configuration and supported by the binary store.
     * @return True if multipart upload feature is enabled.
     */
    public boolean isFeatureEnabled() {
        // The config flag alone is not enough; the binary store must also support multipart
        // upload.
        return ConstantValues.mpuEnabled.getBoolean() && binaryService.isMultipartUploadSupported();
    }

    @Nonnull
    private TokenExtension extractTokenExtension() {
        try {
            // A missing token or missing extension raises NullPointerException, which maps to the
            // same not-found answer as a disabled feature.
            AccessTokenAuthentication accessTokenAuthentication = (AccessTokenAuthentication) SecurityContextHolder.getContext().getAuthentication();
            JwtAccessToken token = accessTokenAuthentication.getAccessToken();
            return JsonUtils.getInstance().readValue(Objects.requireNonNull(token.getExtension()), TokenExtension.class);
        } catch (NullPointerException e) {
            throw new NotFoundException(FEATURE_DISABLED_MESSAGE);
        }
    }

    @Override
    public void onContextCreated() {
        activateMultipartUploadCleanupJob();
    }

    private void activateMultipartUploadCleanupJob() {
        // Only the config flag is checked here, not binary store support, so the cleanup job can
        // be scheduled even when isFeatureEnabled is false.
        if (ConstantValues.mpuEnabled.getBoolean()) {
            log.debug("Activating multipart upload cleanup job");

            String serviceId = configsService.getConfig(ConfigsServiceKey.ARTIFACTORY_SERVICE_ID);
            // The cron schedule is built from this instance's service id.
            String quartzExpression = MultipartUploadCleanupJob.buildRandomQuartzExp(serviceId);

            Task task = TaskUtils.createCronTask(MultipartUploadCleanupJob.class, quartzExpression, "Cleanup multipart uploads");
            taskService.startTask(task, false);

            log.info("Scheduling MultipartUploadCleanupJob to run at '{}'", quartzExpression);
        }
    }
}
