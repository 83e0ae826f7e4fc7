// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageRepoDescriptorException;
import com.jfrog.ph.acl.exception.PackageRepoNotFoundException;
import com.jfrog.ph.acl.model.KeyPair;
import com.jfrog.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jfrog.ph.acl.vcs.configuration.PhVcsType;
import jakarta.servlet.http.HttpServletRequest;
import java.util.Map;
import org.talleto.common.repo.PackageType;

/**
 * Server and repository configuration as the package handler needs it, and the few changes it may make.
 */
public interface PackageArtifactoryConfigService {

    String getStringFromRepoConfig(String repoKey, String key, String def) throws PackageRepoDescriptorException;

    int getIntFromRepoConfig(String repoKey, String key, int def) throws PackageRepoDescriptorException;

    boolean getBooleanFromRepoConfig(String repoKey, String key, boolean def) throws PackageRepoDescriptorException;

    long getLongFromRepoConfig(String repoKey, String key, long def) throws PackageRepoDescriptorException;

    String getArtifactoryBaseUrl(HttpServletRequest httpRequest);

    String getGlobalPackageConfiguration(PackageType packageType);

    String getPlatformContextUrl(HttpServletRequest httpRequest);

    PhVcsGitConfiguration getVcsConfigOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException;

    PhVcsType getVcsTypeOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException;

    String getDockerAccessMethodType();

    int getRepoPort(String repoKey);

    boolean isSaaS();

    boolean isSkipDockerDns();

    boolean shouldVerifyBadClientChecksum(String repoKey) throws PackageRepoDescriptorException;

    KeyPair getRepoKeyPair(String repoKey) throws PackageRepoDescriptorException;

    Map<String, String> getPackageTypeConfig(String repoKey) throws PackageRepoNotFoundException;

    void setIsRepoBlackedOut(String repoKey, boolean isRepoBlackedOut);

    void setPackageTypeConfigValue(String repoKey, String key, String value);

    void markRepositoryAsNormalized(String repoKey);

    void createLocalRepository(String repoKey, String packageType, String description);

    boolean removeRepository(String repoKey);
}
