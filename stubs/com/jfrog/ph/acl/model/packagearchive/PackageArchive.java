// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.packagearchive;

/**
 * A package version found for archiving.
 */
public class PackageArchive {
}
