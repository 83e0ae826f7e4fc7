// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

/**
 * The current user as the package handler sees it.
 */
public interface PackageSecurityService {

    String getCurrentUserName();
}
