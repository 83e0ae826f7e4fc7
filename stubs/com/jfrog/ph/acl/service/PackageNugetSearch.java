// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

/**
 * NuGet package search over the server's database.
 */
public interface PackageNugetSearch {
}
