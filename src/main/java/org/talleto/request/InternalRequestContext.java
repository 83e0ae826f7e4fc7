/*
 * Request context that carries a forced-expiry-check flag. Its headers come from the wrapped
 * request when one exists, and otherwise from the package context default. Cached resources stay
 * expired unless an implementation overrides the hook.
 */
package org.talleto.request;

import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;

import java.util.Map;

import lombok.NonNull;

import org.talleto.fs.RepoResource;

public interface InternalRequestContext extends RequestContext, PackageRequestContext {
    boolean isForceExpiryCheck();

    @Override
    @NonNull
    default Map<String, String> getRequestHeaders() {
        Request request = getRequest();
        if (request != null) {
            return request.getHeaders();
        }
        return PackageRequestContext.super.getRequestHeaders();
    }

    default boolean shouldUnExpireCachedResource(RepoResource resource) {
        return false;
    }
}
