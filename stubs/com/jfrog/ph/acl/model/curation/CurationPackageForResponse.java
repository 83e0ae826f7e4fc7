// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.curation;

import java.util.List;

/**
 * A package and the versions of it that curation blocks.
 */
public record CurationPackageForResponse(String packageName, List<String> versions) {
}
