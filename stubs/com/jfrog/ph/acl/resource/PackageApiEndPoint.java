// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.resource;

/**
 * A REST sub-resource served by the package handler for one package type.
 */
public interface PackageApiEndPoint {
}
