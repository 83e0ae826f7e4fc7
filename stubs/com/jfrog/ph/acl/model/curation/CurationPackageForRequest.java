// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.curation;

import java.util.List;

/**
 * A package and the versions of it that curation should judge.
 */
public record CurationPackageForRequest(String packageName, List<CurationVersionForRequest> versions, String tag,
                                        List<String> acceptedContentTypes, String contentType) {

    public CurationPackageForRequest(String packageName, List<CurationVersionForRequest> versions) {
        this(packageName, versions, null, null, null);
    }
}
