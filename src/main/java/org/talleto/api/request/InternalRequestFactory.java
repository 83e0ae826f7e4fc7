package org.talleto.api.request;

import org.talleto.repo.RepoPath;

/**
 * Builds the download requests that the server makes itself.
 */
public final class InternalRequestFactory {

    private InternalRequestFactory() {
    }

    /**
     * @return a download request for the path that is served by this server, never redirected
     */
    public static InternalArtifactoryRequest createInternalRequestDisableRedirect(RepoPath repoPath) {
        return new InternalArtifactoryRequest(repoPath, true);
    }
}
