/*
 * Adapts the repository and central configuration services to the package-handler service
 * interface. It answers lookups for per-repository settings, VCS settings, reverse-proxy ports,
 * key pairs and global package configuration, and it writes back package-type settings, blackout
 * flags and new local repositories. All typed getters route through getValue, which reads a
 * descriptor property by reflectively calling a no-argument method named by the key. Most lookups
 * that fail throw PackageRepoDescriptorException with an HTTP status: 404 when the repository is
 * missing, 400 when it is the wrong kind, 500 on a reflection failure. The write operations log a
 * warning and return instead. Cache repositories are resolved to their remote repository before
 * the VCS, package-type and getValue lookups.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageRepoDescriptorException;
import com.jfrog.ph.acl.exception.PackageRepoNotFoundException;
import com.jfrog.ph.acl.model.KeyPair;
import com.jfrog.ph.acl.service.PackageArtifactoryConfigService;
import com.jfrog.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jfrog.ph.acl.vcs.configuration.PhVcsType;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.repo.PackageType;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.RepositoriesGeneralConfigDescriptor;
import org.talleto.descriptor.repo.ReverseProxyDescriptor;
import org.talleto.descriptor.repo.ReverseProxyRepoConfig;
import org.talleto.descriptor.repo.VcsConfiguration;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.vcs.VcsType;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.ph.mapper.PhKeyPairConfigurationMapper;
import org.talleto.ph.mapper.PhVcsConfigurationMapper;
import org.talleto.repo.Repo;
import org.talleto.repo.db.DbCacheRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.AolUtils;
import org.talleto.util.HttpUtils;
import org.jfrog.client.util.PathUtils;
import org.jfrog.common.JsonUtils;

@Slf4j
public class PackageArtifactoryConfigServiceImpl implements PackageArtifactoryConfigService {
    /**
     * Prefixes for error messages; callers append the key and the closing quote, giving for
     * example "Remote repository 'x' was not found".
     */
    public static final String REPOSITORY = "Repository '";
    public static final String REMOTE_REPOSITORY = "Remote repository '";
    /**
     * Returned by getGlobalPackageConfiguration whenever no global configuration applies.
     */
    public static final String EMPTY_JSON = "{}";
    /**
     * Package-type config key that markRepositoryAsNormalized sets to "true".
     */
    private static final String ENABLE_NORMALIZED_VERSION_KEY = "enableNormalizedVersion";

    private final InternalRepositoryService repositoryService;

    public PackageArtifactoryConfigServiceImpl(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public String getStringFromRepoConfig(String repoKey, String key, String def) throws PackageRepoDescriptorException {
        // Each typed getter delegates to getValue. The int, boolean and long variants box the
        // default and unbox the result, so a descriptor method returning a different wrapper type
        // fails with a 500 error instead of being converted.
        return getValue(repoKey, key, def, String.class);
    }

    @Override
    public int getIntFromRepoConfig(String repoKey, String key, int def) throws PackageRepoDescriptorException {
        return getValue(repoKey, key, def, Integer.class);
    }

    @Override
    public boolean getBooleanFromRepoConfig(String repoKey, String key, boolean def) throws PackageRepoDescriptorException {
        return getValue(repoKey, key, def, Boolean.class);
    }

    @Override
    public long getLongFromRepoConfig(String repoKey, String key, long def) throws PackageRepoDescriptorException {
        return getValue(repoKey, key, def, Long.class);
    }

    @Override
    public String getArtifactoryBaseUrl(HttpServletRequest httpRequest) {
        // Strips trailing slashes from the base URL derived from the request, so a value ending in
        // "/" is returned without it.
        return PathUtils.trimTrailingSlashes(HttpUtils.getArtifactoryBaseUrl(httpRequest));
    }

    @Override
    public String getGlobalPackageConfiguration(PackageType packageType) {
        CentralConfigService centralConfig = ContextHelper.get().getCentralConfig();
        // A missing descriptor, a missing general repositories config or a null package type each
        // yield "{}" rather than an error.
        if (centralConfig.getDescriptor() == null || centralConfig.getDescriptor().getRepositoriesGeneralConfig() == null || packageType == null) {
            log.debug("Get global configuration returns to ph empty json");
            return EMPTY_JSON;
        }
        // Only HUGGINGFACEML and PYPI have global configuration; every other type gets null here
        // and therefore "{}".
        Object config = getConfigForPackageType(centralConfig.getDescriptor().getRepositoriesGeneralConfig(), packageType);
        if (config == null){
            log.debug("Get global configuration returns to ph empty json");
            return EMPTY_JSON;
        }
        // Serializes the config section to JSON with the shared JsonUtils instance.
        return JsonUtils.getInstance().valueToString(config);
    }

    /**
     * Maps a package type to its section of the general repositories config; a new case here
     * exposes global configuration for another package type.
     */
    private Object getConfigForPackageType(RepositoriesGeneralConfigDescriptor generalConfigDescriptor, PackageType packageType) {
        Object config;
        switch (packageType) {
            case HUGGINGFACEML:
                config = generalConfigDescriptor.getHuggingfaceml();
                break;
            case PYPI:
                config = generalConfigDescriptor.getPypi();
                break;
            default:
                config = null;
        }
        return config;
    }

    @Override
    public String getPlatformContextUrl(HttpServletRequest httpRequest) {
        return HttpUtils.getPlatformServletContextUrl(httpRequest);
    }

    @Override
    public PhVcsGitConfiguration getVcsConfigOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException {
        // getVcsConfiguration already guarantees a non-null VCS configuration on a remote
        // repository, so only the Git section needs a check here.
        VcsConfiguration vcs = getVcsConfiguration(remoteRepoKey);

        VcsGitConfiguration vcsGitConfiguration = vcs.getGit();
        if (vcsGitConfiguration == null) {
            String msg = "Remote repository '" + remoteRepoKey + "' does not have VCS Git configuration";
            log.warn(msg);
            throw new PackageRepoDescriptorException(HttpServletResponse.SC_BAD_REQUEST, msg, msg);
        }
        return PhVcsConfigurationMapper.from(vcsGitConfiguration);
    }

    @Override
    public PhVcsType getVcsTypeOfRemoteRepo(String remoteRepoKey) throws PackageRepoDescriptorException {
        VcsConfiguration vcs = getVcsConfiguration(remoteRepoKey);
        VcsType vcsType = vcs.getType();
        if (vcsType == null) {
            String msg = "Remote repository '" + remoteRepoKey + "' does not have VCS Type configuration";
            log.warn(msg);
            throw new PackageRepoDescriptorException(HttpServletResponse.SC_BAD_REQUEST, msg, msg);
        }
        // The descriptor's VCS type string is converted to the package-handler enum by its value.
        return PhVcsType.fromString(vcsType.getVal());
    }

    @Nonnull
    private VcsConfiguration getVcsConfiguration(String remoteRepoKey) throws PackageRepoDescriptorException {
        RepoDescriptor repoDescriptor = repositoryService.repoDescriptorByKey(remoteRepoKey);
        if (repoDescriptor == null) {
            String msg = REMOTE_REPOSITORY +remoteRepoKey+ "' was not found";
            throw new PackageRepoDescriptorException(HttpServletResponse.SC_NOT_FOUND, msg, msg);
        }
        // A cache descriptor is redirected to its owning remote descriptor, so the cache key and
        // the remote key return the same VCS settings.
        if (repoDescriptor instanceof LocalCacheRepoDescriptor cacheRepoDescriptor) {
            repoDescriptor = cacheRepoDescriptor.getRemoteRepo();
        }

        if (repoDescriptor instanceof RemoteRepoDescriptor remoteRepoDescriptor) {
            VcsConfiguration vcs = remoteRepoDescriptor.getVcs();
            if (vcs == null) {
                String msg = REMOTE_REPOSITORY + remoteRepoKey + "' does not have VCS configuration";
                log.warn(msg);
                throw new PackageRepoDescriptorException(HttpServletResponse.SC_BAD_REQUEST, msg, msg);
            }
            return vcs;
        }
        String msg = REMOTE_REPOSITORY +remoteRepoKey+ "' is not a remote repository";
        log.warn(msg);
        throw new PackageRepoDescriptorException(HttpServletResponse.SC_BAD_REQUEST, msg, msg);
    }

    @Override
    public String getDockerAccessMethodType() {
        CentralConfigService centralConfig = ContextHelper.get().getCentralConfig();
        // Returns null when no reverse proxy is configured; otherwise returns the proxy's Docker
        // access method value.
        ReverseProxyDescriptor reverseProxy = centralConfig.getDescriptor().getCurrentReverseProxy();
        if (reverseProxy != null) {
            return reverseProxy.getDockerReverseProxyMethod().getVal();
        }
        return null;
    }

    @Override
    public int getRepoPort(String repoKey) {
        CentralConfigService centralConfig = ContextHelper.get().getCentralConfig();
        ReverseProxyDescriptor reverseProxy = centralConfig.getDescriptor().getCurrentReverseProxy();
        if (reverseProxy != null) {
            ReverseProxyRepoConfig perRepo = reverseProxy.getReverseProxyRepoConfig(repoKey);
            if (perRepo != null) {
                return perRepo.getPort();
            }
        }
        // -1 is returned both when no reverse proxy is configured and when the proxy has no entry
        // for this repository key.
        return -1;
    }

    @Override
    public boolean isSaaS() {
        return AolUtils.isAol();
    }

    @Override
    public boolean isSkipDockerDns() {
        return AolUtils.skipDockerDns();
    }

    @Override
    public boolean shouldVerifyBadClientChecksum(String repoKey) throws PackageRepoDescriptorException {
        // Uses the repository object rather than its descriptor, because the checksum policy is
        // read from the repository.
        Repo<?, ?> repo = repositoryService.repositoryByKey(repoKey);
        if (repo == null) {
            String msg = "Repository '" + repoKey + "' was not found";
            throw new PackageRepoDescriptorException(HttpServletResponse.SC_NOT_FOUND, msg, msg);
        }
        return repo.getChecksumPolicy().shouldVerifyBadClientChecksum();
    }

    @Override
    public KeyPair getRepoKeyPair(String repoKey) throws PackageRepoDescriptorException {
        RepoDescriptor repoDescriptor = repositoryService.repoDescriptorByKey(repoKey);
        if (repoDescriptor == null) {
            String msg = "Repository '" + repoKey + "' was not found";
            throw new PackageRepoDescriptorException(HttpServletResponse.SC_NOT_FOUND, msg, msg);
        }
        KeyPairDescriptor keyPairDescriptor = repoDescriptor.getPrimaryKeyPairDescriptor();
        // A repository without a primary key pair yields null rather than an exception.
        return keyPairDescriptor == null ? null : PhKeyPairConfigurationMapper.from(keyPairDescriptor);
    }

    @Override
    public Map<String, String> getPackageTypeConfig(String repoKey) throws PackageRepoNotFoundException {
        // Unlike the other lookups, a missing repository raises PackageRepoNotFoundException. A
        // cache repository's settings are read from its remote repository config.
        RepoConfig repoConfig = repositoryService.getRepoConfigByKey(repoKey);
        if (repoConfig == null) {
            throw new PackageRepoNotFoundException("Repository '" + repoKey + "' was not found");
        }
        if (repoConfig instanceof LocalCacheRepoConfig cacheRepoConfig) {
            repoConfig = cacheRepoConfig.getRemoteRepoConfig();
        }
        return repoConfig.getPackageTypeConfig();
    }

    @Override
    public void setIsRepoBlackedOut(String repoKey, boolean isRepoBlackedOut) {
        RealRepoConfig old = repositoryService.getRealRepoConfigByKey(repoKey);
        // A null result is only logged, so callers get no signal that nothing changed.
        if (old == null) {
            log.warn("Failed to black out repository '{}'", repoKey);
            return;
        }
        // The flag is set on the fetched config, which is then handed back to updateRepoConfig to
        // take effect.
        old.getRepoTypeConfig().setBlackedOut(isRepoBlackedOut);
        repositoryService.updateRepoConfig(old);
    }

    @Override
    public void setPackageTypeConfigValue(String repoKey, String key, String value) {
        RealRepoConfig repoConfig = repositoryService.getRealRepoConfigByKey(repoKey);
        if (repoConfig == null) {
            log.warn("Failed to set package type config for repository '{}': not found or not a real repository", repoKey);
            return;
        }
        // Any existing value for the key is overwritten, and the whole config is written back with
        // updateRepoConfig.
        repoConfig.getPackageTypeConfig().put(key, value);
        repositoryService.updateRepoConfig(repoConfig);
    }

    @Override
    public void markRepositoryAsNormalized(String repoKey) {
        RealRepoConfig repoConfig = repositoryService.getRealRepoConfigByKey(repoKey);
        if (repoConfig == null) {
            log.warn("Failed to mark repository '{}' as normalized: not found or not a real repository", repoKey);
            return;
        }
        Map<String, String> packageTypeConfig = repoConfig.getPackageTypeConfig();
        // Sets both the normalized-version flag and "__skipNormalizationOverride" to "true" in a
        // single update.
        packageTypeConfig.put(ENABLE_NORMALIZED_VERSION_KEY, "true");
        packageTypeConfig.put("__skipNormalizationOverride", "true");
        repositoryService.updateRepoConfig(repoConfig);
    }

    @Override
    public void createLocalRepository(String repoKey, String packageType, String description) {
        RepoType repoType = RepoType.fromType(packageType);
        // A Generic result is accepted only when the input itself was "generic" in any case; any
        // other input that maps to Generic is rejected as an unknown type.
        if (repoType == RepoType.Generic && !"generic".equalsIgnoreCase(packageType)) {
            throw new IllegalArgumentException("Unknown package type: " + packageType);
        }
        LocalRepoConfig localRepoConfig = LocalRepoConfig.create(repoKey, repoType);
        // A null description leaves in place whatever LocalRepoConfig.create set.
        if (description != null) {
            localRepoConfig.getBaseConfig().setDescription(description);
        }
        repositoryService.upsertRepoConfig(localRepoConfig);
    }

    @Override
    public boolean removeRepository(String repoKey) {
        // Never throws: an error status and any exception both produce false, with the cause
        // logged as a warning.
        try {
            BasicStatusHolder status = repositoryService.removeRepository(repoKey);
            if (!status.isError()) {
                return true;
            }
            log.warn("Failed to remove repository '{}': {}", repoKey, status.getLastError().getMessage());
            return false;
        } catch (Exception e) {
            log.warn("Failed to remove repository '{}': {}", repoKey, e.getMessage());
            return false;
        }
    }

    /**
     * Reads a descriptor property by invoking the public no-argument method whose name equals key.
     * A missing repository gives 404. The method returns def when the named method does not exist
     * or returns null, and it wraps any other failure, including a cast to the wrong type, in a
     * 500 PackageRepoDescriptorException.
     */
    private <T> T getValue(String repoKey, String key, T def, Class<T> clazz) throws PackageRepoDescriptorException {
        Repo<?, ?> repository = repositoryService.repositoryByKey(repoKey);
        if (repository == null) {
            throw new PackageRepoDescriptorException(HttpServletResponse.SC_NOT_FOUND, " doesn't exist", "Repo with name:" + repoKey + " doesn't exist");
        }
        // A cache repository's settings are read from its remote repository's descriptor.
        if (repository instanceof DbCacheRepo dbCacheRepo) {
            repository = dbCacheRepo.getRemoteRepo();
        }
        RepoDescriptor repoDescriptor = repository.getDescriptor();
        T result;
        try {
            Object fieldResults = MethodUtils.invokeMethod(repoDescriptor, key);
            // clazz.cast throws ClassCastException on a type mismatch, and the generic catch below
            // turns that into a 500 error rather than returning the default.
            result = clazz.cast(fieldResults);
        } catch (NoSuchMethodException e) {
            log.debug("The key: {} is not exists in repository: {}. Returning default value: {}", key, repoKey, def);
            return def;
        } catch (Exception e) {
            log.debug("Failed to get key: {} from repository: {}", key, repoKey, e);
            throw new PackageRepoDescriptorException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error", e.getMessage(), e);
        }
        // A null from the method is treated like a missing key and falls back to def.
        if (result == null) {
            log.debug("Got null value for key: {} from repository: {}. Returning default value: {}", key, repoKey, def);
            return def;
        }
        return result;
    }
}
