package org.talleto.federation;

import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;

/**
 * Represents a full sync download request containing the original request and response objects.
 */
public record FullSyncDownload(
    InternalArtifactoryRequest request,
    JerseyArtifactoryResponse response
) {}
