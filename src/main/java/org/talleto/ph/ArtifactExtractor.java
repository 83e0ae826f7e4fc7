/*
 * Resolves the stored file behind a download request and turns repository failures into
 * package-level exceptions that carry HTTP-style statuses. locateFile finds the request's
 * repository and its resource info, then delegates to locateAndGetByInfo. That method validates
 * the resource and, for remote or expired resources, opens and closes a stream handle through the
 * matching remote repository. It then reads the immutable file from the storing repository.
 * getResourceStreamHandle is the single place where the checked repository errors it catches are
 * mapped to package exceptions.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageInternalServerError;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.exception.PackageRepoNotFoundException;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.exception.BlackedOutException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.repo.exception.SnapshotPolicyException;
import org.talleto.fs.RepoResource;
import org.talleto.ph.exception.PackageResourceExceptionUtil;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.RemoteRequestException;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsFile;

@UtilityClass
public class ArtifactExtractor {

    @NotNull
    public static VfsFile<?> locateFile(DownloadRequestContext context, InternalRepositoryService repositoryService,
            boolean throwIfExpire) throws PackageException {
        Repo<?, ?> repo = repositoryService.repositoryByKey(context.getRepoKey());
        // A missing repository is reported as PackageRepoNotFoundException before any resource
        // lookup.
        if (repo == null) {
            throw repoNotFoundException(context.getRepoKey());
        }
        RepoResource info = repo.getInfo(context);
        return locateAndGetByInfo(info, context, throwIfExpire, repositoryService);
    }

    public static ResourceStreamHandle getResourceStreamHandle(RepoResource info, DownloadRequestContext context,
            Repo<?, ?> repo, InternalRepositoryService repositoryService) throws PackageException {
        try {
            // Each catch maps one failure kind: snapshot policy violations become 409 Conflict,
            // blacked-out repos and rejected or failed remote requests become not-found, and I/O
            // errors become 500 with the original exception attached.
            return repositoryService.getResourceStreamHandle(context, repo, info);
        } catch (SnapshotPolicyException e) {
            throw conflictException(info.getRepoKey(), info.getPath(), e.getMessage());
        } catch (BlackedOutException e) {
            throw blackedOutFoundException(info.getRepoKey(), info.getPath());
        } catch (RepoRejectException | RemoteRequestException e) {
            throw rejectException(info.getRepoKey(), info.getPath(), e.getMessage());
        } catch (IOException e) {
            throw internalError(info.getRepoKey(), info.getPath(), e);
        }
    }

    @NotNull
    public static VfsFile<?> locateAndGetByInfo(RepoResource resource, DownloadRequestContext context,
            boolean throwIfExpire, InternalRepositoryService repositoryService) throws PackageException {
        // The throwIfExpire flag is passed to the validity check; an invalid resource skips all
        // lookups and reaches the exception at the end.
        if (PackageResourceExceptionUtil.isValidResource(resource, throwIfExpire)) {
            if (resource instanceof RemoteRepoResource || resource instanceof ExpiredRepoResource) {
                // The resource key may end in "-cache", so that suffix is removed to reach the
                // remote repo, e.g. "libs-remote-cache" becomes "libs-remote"; a key without the
                // suffix is used as is.
                String key = StringUtils.removeEnd(resource.getRepoKey(), "-cache");
                Repo<?, ?> repo = repositoryService.remoteRepositoryByKey(key);
                if (repo == null) {
                    throw repoNotFoundException(key);
                }
                // The returned handle is closed at once; this call is made only for its effect, and its
                // failures propagate as the mapped PackageExceptions.
                ResourceStreamHandle handle = getResourceStreamHandle(resource, context, repo, repositoryService);
                handle.close();
            }
            VfsFile<?> file = locateFileInternal(resource, repositoryService);
            // When the first lookup returns null the file is looked up once more; only two nulls
            // in a row raise an internal error, because a valid resource is expected to have a
            // file.
            if (file == null) {
                file = locateFileInternal(resource, repositoryService);
                if (file == null) {
                    throw internalErrorArtifactExpected(resource.getRepoKey(), resource.getPath());
                }
            }
            return file;
        }
        throw PackageResourceExceptionUtil.createResourceException(resource);
    }

    /**
     * Looks up the resource's file in its storing repository; null if there is no such repository.
     */
    private static VfsFile<?> locateFileInternal(RepoResource info, InternalRepositoryService repositoryService) {
        StoringRepo<?, ?> storingRepo = repositoryService.storingRepositoryByKey(info.getRepoKey());
        if (storingRepo != null) {
            // The repo path is built from the storing repo's own key together with the resource's
            // path.
            return storingRepo.getImmutableFile(RepoPathFactory.create(storingRepo.getKey(), info.getPath()));
        }
        return null;
    }

    private static PackageException repoNotFoundException(String repoKey) {
        String message = String.format("Failed to find repository:%s", repoKey);
        return new PackageRepoNotFoundException(message);
    }

    private static PackageException blackedOutFoundException(String repoKey, String path) {
        String message = String.format("Failed to find artifact in repo:%s, path:%s, cause: repo is blacked out",
                repoKey, path);
        return new PackageNotFoundException(message);
    }

    private static PackageException conflictException(String repoKey, String path, String cause) {
        String message = String.format("Failed to find artifact in repo:%s, path:%s, cause:%s", repoKey, path, cause);
        // Unlike the other helpers this builds a plain PackageException with an explicit 409
        // status.
        return new PackageException(409, "Conflict", message);
    }

    private static PackageException rejectException(String repoKey, String path, String cause) {
        String message = String.format("Failed to find artifact in repo:%s, path:%s, cause:%s", repoKey, path, cause);
        // Rejections share the not-found type, so callers cannot tell them apart from a missing
        // artifact by exception type alone.
        return new PackageNotFoundException(message);
    }

    private static PackageException internalErrorArtifactExpected(String repoKey, String path) {
        String message = String.format("Failed to find artifact, repo:%s, path:%s, cause: artifact should not be null (resource found)",
                repoKey, path);
        return new PackageInternalServerError(message);
    }

    private static PackageException internalError(String repoKey, String path, Exception e) {
        // The cause's toString is embedded in the message, and the exception is also passed along
        // with the message, status and text to the PackageException constructor.
        String message = String.format("Failed to find artifact, repo:%s, path:%s, cause:%s", repoKey, path, e);
        return new PackageException(500, "Internal server error", message, e);
    }
}
