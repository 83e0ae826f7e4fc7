// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.artifact;

import com.jfrog.ph.acl.exception.PackageCancelException;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;
import java.util.List;
import java.util.Map;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.common.repo.PackageType;

/**
 * Told about storage and remote-download events on package artifacts. Every method does nothing
 * by default (the copy and move checks allow), so a listener overrides only what it needs. A
 * listener vetoes an operation by throwing {@link PackageCancelException}.
 */
public interface PackageArtifactEventListener {

    default void beforeCreate(PackageArtifact artifact, Map<String, String> packageTypeConfig) throws PackageException {
    }

    default void afterCreate(PackageArtifact artifact) throws PackageException {
    }

    /**
     * The listener may leave extra info in the context; it is kept with the delete event.
     */
    default void beforeDelete(String repoKey, String path, PackageArtifactEventListenerContext context) throws PackageException {
    }

    default void afterDelete(PackageArtifact artifact) throws PackageException {
    }

    default boolean isCopyOrMoveAllowed(PackageArtifact source, String targetRepoKey, String targetPath) throws PackageCancelException {
        return true;
    }

    default boolean isDirCopyOrMoveAllowed(String targetRepoKey, String targetPath) throws PackageCancelException {
        return true;
    }

    /**
     * Either side is null when its repository has no package type.
     */
    default void afterMove(PackageArtifact source, PackageArtifact target) throws PackageException {
    }

    default void afterCopy(PackageArtifact source, PackageArtifact target) throws PackageException {
    }

    /**
     * A removed property comes with an empty value array.
     */
    default void afterPropertyChange(PackageArtifact artifact, String key, boolean removed, String[] values) throws PackageException {
    }

    default void afterRemoteDownload(PackageArtifact artifact) throws PackageException {
    }

    /**
     * The incoming request context is null when the remote call has no client request behind it.
     */
    default void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, PackageRequestContext incomingRequest,
                                                 Map<String, List<String>> headers, PackageType packageType,
                                                 String repoKey, String path) throws PackageException {
    }
}
