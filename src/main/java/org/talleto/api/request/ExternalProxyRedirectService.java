package org.talleto.api.request;

import java.net.URI;

import org.jfrog.storage.binstore.ifc.RedirectType;
import org.talleto.fs.RepoResource;
import org.talleto.request.Request;
import org.talleto.resource.RepoResourceInfo;

/**
 * Decides whether a download is answered with a redirect to an external caching proxy, and builds
 * that redirect.
 */
public interface ExternalProxyRedirectService {

    boolean shouldRedirect(Request request, RepoResource resource, RedirectType redirectType);

    URI createRedirectUri(RepoResourceInfo repoResourceInfo);
}
