// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.resource.PackageApiEndPoint;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import org.talleto.common.repo.PackageType;

/**
 * REST resources the package handler serves per package type. Null means not served.
 */
public interface PackageResourceServiceAdapter {

    Response reindex(PackageType packageType, String repoKey, Boolean async) throws PackageException;

    Object getVersionedSubResource(PackageType packageType, String version, String repoKey, HttpServletRequest req) throws PackageException;

    Object getNonVersionedSubResource(PackageType packageType, String context, HttpServletRequest req) throws PackageException;

    PackageApiEndPoint getPackageEndPointSubResource(PackageType packageType, String beanIdentifier, String context, HttpServletRequest req) throws PackageException;

    Response getPackageInfo(String repoKey, String path) throws PackageException;

    Response getVersionNativeReadme(String type, String fullRepoPath) throws PackageException;
}
