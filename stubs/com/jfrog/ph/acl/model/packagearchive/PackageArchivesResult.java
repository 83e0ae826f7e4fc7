// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.packagearchive;

import java.util.List;

/**
 * The package versions found by an archive query.
 */
public record PackageArchivesResult(List<PackageArchive> packageArchives) {
}
