// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.sso.PackageSsoLoginModel;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import java.util.Optional;

/**
 * Single sign-on logins of package clients.
 */
public interface PackageOAuthHandler {

    Response handleLogin(String method, String name, String path, HttpServletRequest request, PackageSsoLoginModel packageSsoLoginModel);

    Optional<String> getNpmLoginHandler();
}
