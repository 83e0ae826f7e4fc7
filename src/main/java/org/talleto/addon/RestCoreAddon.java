/*
 * Declares the core REST operations an addon supplies: deploying an archive bundle into a local
 * repository, and picking the request context used for dynamic-version lookups.
 */
package org.talleto.addon;

import java.io.IOException;

import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.common.addon.Addon;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.Repo;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.request.InternalRequestContext;

/**
 * Addon for core rest services
 *
 */
public interface RestCoreAddon extends Addon {

    void deployArchiveBundle(ArtifactoryRequest artifactoryRequest,
                             ArtifactoryResponse artifactoryResponse, LocalRepo targetRepo) throws IOException;
    /**
     * By default the original context comes back unchanged for any repository or remote flag.
     */
    default InternalRequestContext getDynamicVersionContext(Repo repo, InternalRequestContext originalRequestContext,
                                                            boolean isRemote) {
        return originalRequestContext;
    }
}
