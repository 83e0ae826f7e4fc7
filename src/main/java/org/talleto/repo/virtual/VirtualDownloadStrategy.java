package org.talleto.repo.virtual;

import org.talleto.fs.RepoResource;
import org.talleto.request.InternalRequestContext;

/**
 * How a virtual repository resolves a request among its members.
 */
public interface VirtualDownloadStrategy {

    /**
     * @return the resolved resource; never null (unfound resources carry the reason)
     */
    RepoResource getInfo(InternalRequestContext context) throws Exception;
}
