// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.virtual.resolution;

/**
 * A repository as the package handler sees it.
 */
public interface PackageRepo {

    String getKey();
}
