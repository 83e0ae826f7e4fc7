// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.PackageAuthenticationRequestContext;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Decides how a package client request is authenticated.
 */
@FunctionalInterface
public interface PackageAuthenticationAdapter {

    PackageAuthenticationRequestContext getContext(HttpServletRequest request);
}
