// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.curation;

import java.util.List;
import org.talleto.common.repo.PackageType;

/**
 * Asks curation which of the listed package versions are blocked for a repository and user.
 * A pass-through request is judged without being recorded as a download.
 */
public record CurationRequest(String repoName, PackageType packageType, List<CurationPackageForRequest> packages,
                              String user, boolean passThrough) {

    public CurationRequest(String repoName, PackageType packageType, List<CurationPackageForRequest> packages, String user) {
        this(repoName, packageType, packages, user, false);
    }

    public CurationRequest withPassThrough(boolean passThrough) {
        return new CurationRequest(repoName, packageType, packages, user, passThrough);
    }
}
