/*
 * Tests two request-context wrappers built over a download context. One swaps in a fixed repo path
 * and passes the expiry flag, headers and attributes through to the wrapped context. The other
 * starts with the request's path and takes a new resource path from a function applied to the
 * remote response. It also answers the unexpire question through a supplied predicate.
 */
package org.talleto.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talleto.repo.RepoPathFactory;
import org.talleto.api.request.InternalArtifactoryRequest;

class RequestContextsTest {

    /**
     * Builds a request for the given key and path with a single Accept header, so a test can check
     * that a wrapper hands headers through unchanged.
     */
    static InternalArtifactoryRequest request(String key, String path) {
        InternalArtifactoryRequest request = new InternalArtifactoryRequest(RepoPathFactory.create(key, path));
        request.addHeader("Accept", "application/json");
        return request;
    }

    @Test
    void pathOverrideChangesOnlyThePathAndDelegatesTheRest() {
        DownloadRequestContext download = new DownloadRequestContext(request("pypi-remote", "simple/six"), true);
        PathOverrideRequestContext context = new PathOverrideRequestContext(download,
                RepoPathFactory.create("pypi-local", "packages/six-1.0.whl"));
        assertEquals("pypi-local", context.getRepoKey());
        assertEquals("packages/six-1.0.whl", context.getPath());
        assertEquals("packages/six-1.0.whl", context.getResourcePath());
        // True because the wrapped download context was built with its flag set to true.
        assertTrue(context.isForceExpiryCheck());
        assertEquals(Map.of("Accept", "application/json"), context.getRequestHeaders());
        // The attribute set on the wrapper shows up on the wrapped download context, while that
        // context keeps its own resource path.
        context.setAttribute("origin", "index");
        assertEquals("index", download.getAttribute("origin"));
        assertEquals("simple/six", download.getResourcePath());
    }

    @Test
    void alteredDownloadTakesItsPathFromTheRemoteResponse() {
        AlteredDownloadRequestContext context = new AlteredDownloadRequestContext(request("pypi-remote", "simple/six"),
                false, response -> "packages/ab/six-1.0.whl", resource -> true);
        assertEquals("simple/six", context.getResourcePath());
        // alterPath gets a null response, which the path function ignores. The repo key stays
        // pypi-remote, and only the resource path changes to the wheel path; getPath still gives
        // the request's path.
        var altered = context.alterPath(null, RepoPathFactory.create("pypi-remote", "simple/six"));
        assertEquals("pypi-remote", altered.getRepoKey());
        assertEquals("packages/ab/six-1.0.whl", context.getResourcePath());
        assertEquals("simple/six", context.getPath());
        // The supplied predicate answers true for any resource. A download context built from the
        // request alone answers false.
        assertTrue(context.shouldUnExpireCachedResource(null));
        assertFalse(new DownloadRequestContext(request("a", "b")).shouldUnExpireCachedResource(null));
    }
}
