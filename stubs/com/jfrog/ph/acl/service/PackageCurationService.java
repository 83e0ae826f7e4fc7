// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;

/**
 * Curation verdicts on package versions.
 */
public interface PackageCurationService {

    boolean canCallFilterBlockedVersions(String repoName);

    /**
     * Null when there is no verdict.
     */
    CurationResponse filterBlockedVersions(CurationRequest curationRequest);
}
