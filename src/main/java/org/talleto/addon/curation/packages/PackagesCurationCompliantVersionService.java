/*
 * Declares two operations: a check for whether a requested resource in a remote repository may use
 * blocked-version filtering, and a lookup of a curated metadata resource that can return null or
 * fail with a blocked-package exception.
 */
package org.talleto.addon.curation.packages;

import com.jfrog.ph.acl.exception.PackageBlockedByCurationException;

import javax.annotation.Nullable;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RemoteRepoBase;
import org.talleto.request.InternalRequestContext;

public interface PackagesCurationCompliantVersionService {

    boolean canCallFilterBlockedVersions(RepoResource requestedResource, RemoteRepoBase<?,?> remoteRepo);

    @Nullable
    RepoResource getCuratedMetadataResource(InternalRequestContext irc, RemoteRepoBase<?,?> remoteRepo,
                                            RepoResource requestedResource) throws PackageBlockedByCurationException;
}
