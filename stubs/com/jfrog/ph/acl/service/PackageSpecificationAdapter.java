// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageVerificationException;
import com.jfrog.ph.acl.model.PackageArtifact;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;

/**
 * Package-type rules the package handler answers for the server.
 */
public interface PackageSpecificationAdapter {

    boolean isPackageArtifact(String repoKey, String path) throws PackageException;

    boolean isExpirable(String repoKey, PackageType packageType, String path) throws PackageException;

    boolean shouldExcludeFromReplication(PackageType packageType, String path) throws PackageException;

    boolean isLocallyGeneratedProperty(PackageType packageType, String propertyKey) throws PackageException;

    boolean isSupportedPackage(PackageType packageType) throws PackageException;

    boolean isSupportedPackage(String repoKey);

    boolean hasReindex(RepoInfo repoInfo);

    boolean isViewable(String repoKey, String path);

    boolean shouldVerifyRemoteArtifact(PackageArtifact artifact);

    void verifyRemoteArtifactNotCorrupted(PackageArtifact artifact, InputStream is) throws PackageVerificationException;

    boolean shouldMarkOriginalPropertiesInBeforeEvents(String repoKey, String artifactPath);

    Set<String> excludePropertyValueFromMirroring(String propertyKey, Set<String> propValues, PackageType packageType) throws PackageException;

    /**
     * The repositories a virtual repository may aggregate, keyed by list type.
     */
    Map<String, List<String>> getVirtualAllowedRepos(Map<String, String> packageTypeConfig, Map<String, List<String>> repos);
}
