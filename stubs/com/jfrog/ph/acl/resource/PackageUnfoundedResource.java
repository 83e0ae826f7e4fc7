// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.resource;

import org.talleto.common.resource.BaseResource;

/**
 * A resource the package handler could not find, with the reason and the HTTP status to answer.
 */
public class PackageUnfoundedResource implements BaseResource {
    private final String repoKey;
    private final String path;
    private final String reason;
    private final int statusCode;

    public PackageUnfoundedResource(String repoKey, String path, String reason, int statusCode) {
        this.repoKey = repoKey;
        this.path = path;
        this.reason = reason;
        this.statusCode = statusCode;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    public String getReason() {
        return reason;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
