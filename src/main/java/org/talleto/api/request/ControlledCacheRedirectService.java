package org.talleto.api.request;

import java.net.URI;

import jakarta.annotation.Nullable;

import org.jfrog.storage.binstore.ifc.RedirectType;
import org.talleto.fs.RepoResource;
import org.talleto.request.Request;
import org.talleto.resource.RepoResourceInfo;

/**
 * Decides whether a download is answered with a redirect to the controlled cache, and builds
 * that redirect.
 */
public interface ControlledCacheRedirectService {

    boolean shouldRedirect(Request request, RepoResource resource, @Nullable RedirectType redirectType);

    URI createRedirectUri(RepoResourceInfo repoResourceInfo);
}
