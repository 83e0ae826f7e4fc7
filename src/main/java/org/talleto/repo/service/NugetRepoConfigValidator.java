package org.talleto.repo.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.InvalidOperationException;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RemoteRepositoryRepoTypeConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.util.DoesNotExistException;
import org.talleto.util.PackageTypeConfigFields;
import org.talleto.util.RemoteRepoCachePeriodValidator;

@Slf4j
@UtilityClass
public class NugetRepoConfigValidator {

    /**
     * Validates nuget virtual repository configuration for package type specific rules. If validation fails,
     * an InvalidOperationException is thrown. The validation follows below logic:-
     * <pre>
     * For nuget virtual repository, {@code enableNugetNormalizedVersions} should be true only
     * when all nuget underlined repos are normalized based on {@code remote.enableNugetNormalized} and if not all underlying
     * Nuget repos have the same flag, the method would throw
     * an InvalidOperationException.
     * </pre>
     *
     * @param virtualRepositoryConfig config which is being validated
     * @throws InvalidOperationException exception is thrown if the entry for given version value of virtual repository does not match its repository content
     */
    public static void validateNugetPackageTypeConfig(VirtualRepoConfig virtualRepositoryConfig,
                                                      RepositoryConfigService repositoryConfigService) {
        // Child repos are resolved from committed configuration only. An unknown key throws
        // DoesNotExistException.
        validate(virtualRepositoryConfig, repositoryConfigService,
                repoKey -> getRepoConfig(repoKey, repositoryConfigService));
    }

    /**
     * Overloaded variant that accepts uncommitted repo changes
     * for resolving child repo configs during validation. This ensures the validator sees
     * the updated state of child repos rather than the stale committed configuration.
     */
    public static void validateNugetPackageTypeConfig(VirtualRepoConfig virtualRepositoryConfig,
                                                      RepositoryConfigService repositoryConfigService,
                                                      Map<RepoDetailsType, List<RepoConfigChange>> mutableRepositoryChanges) {
        // A child with a pending change is checked against its new config. Other children fall
        // back to committed configuration.
        validate(virtualRepositoryConfig, repositoryConfigService,
                repoKey -> getRepoConfigFromChanges(repoKey, repositoryConfigService, mutableRepositoryChanges));
    }

    private static void validate(VirtualRepoConfig virtualRepositoryConfig,
                                 RepositoryConfigService repositoryConfigService,
                                 Function<String, RepoConfig> repoConfigResolver) {
        // Null inputs skip validation without failing, so the caller's operation proceeds.
        if (virtualRepositoryConfig == null) {
            log.warn("Validation skipped because, Virtual repo config is null");
            return;
        }
        if (repositoryConfigService == null) {
            log.warn("Validation skipped because, RepositoryConfigService is null");
            return;
        }

        // Executing below method only if Repo Type is nuget
        if (virtualRepositoryConfig.getPackageType() != RepoType.NuGet) {
            return;
        }

        // The flag is read from the config passed in. The result may be null when the key is absent.
        String isVirtualRepoNormalized = getNormalizedFlag(virtualRepositoryConfig, repositoryConfigService);
        // Boolean.parseBoolean turns a null or absent flag into false, so such repos count as
        // non-normalized. For example, a virtual flag "true" with children flagged "true" and
        // unset makes the second child conflicting.
        List<RepoConfig> conflictingRepos = virtualRepositoryConfig.getRepoTypeConfig().getRepositoryRefs().stream()
                .map(repoConfigResolver)
                .filter(repo -> isRepoConflicting(Boolean.parseBoolean(isVirtualRepoNormalized), repo))
                .toList();

        // Every conflicting child is logged, but the exception names only the virtual repo.
        if (!conflictingRepos.isEmpty()) {
            String repoType = Boolean.parseBoolean(isVirtualRepoNormalized) ? "normalized" : "non-normalized";
            String oppositeRepoType = Boolean.parseBoolean(isVirtualRepoNormalized) ? "non normalized" : "normalized";
            logWarnMessageForVirtualRepo(virtualRepositoryConfig, conflictingRepos, repoType, oppositeRepoType);
            throw new InvalidOperationException("Nuget Repository " + virtualRepositoryConfig.getKey()
                    + " must have only " + repoType + " repositories");
        }
    }

    /**
     * returns true if packageTypeConfig contains key-value pair of key = "enableNugetNormalizedVersions" and value as true
     */
    private static boolean isRepoNormalized(RepoConfig repoConfig) {
        // Parsing ignores case, so "TRUE" counts as normalized; any other value or a missing key
        // counts as not normalized.
        return Boolean.parseBoolean(repoConfig.getPackageTypeConfig()
                .get(PackageTypeConfigFields.ENABLE_NUGET_NORMALIZED_VERSION.getKey()));
    }

    /**
     * if enableNugetNormalizedVersions is true in both virtual and underlying repository, or if both virtual
     * and underlying repo does not enableNugetNormalizedVersions,
     * then we can safely say that normalized check is matching for virtual and underlying repositories
     */
    private static boolean isRepoConflicting(boolean isVirtualRepoNormalized, RepoConfig repo) {
        // A mismatch in either direction conflicts.
        return (isVirtualRepoNormalized != isRepoNormalized(repo));
    }

    /**
     * returns "enableNugetNormalized" value from virtualRepositoryConfig's packageTypeConfig
     */
    private static String getNormalizedFlag(VirtualRepoConfig virtualRepositoryConfig, RepositoryConfigService repositoryConfigService) {
        return virtualRepositoryConfig.getPackageTypeConfig()
                .get(PackageTypeConfigFields.ENABLE_NUGET_NORMALIZED_VERSION.getKey());
    }

    /**
     * logs warn message for virtual repository of package type nuget
     */
    private static void logWarnMessageForVirtualRepo(VirtualRepoConfig virtualRepositoryConfig, List<RepoConfig> repos,
                                                     String repoType, String oppositeRepoType) {
        String repoKeys = repos.stream()
                .map(RepoConfig::getKey)
                .collect(Collectors.joining(","));
        log.warn("Failed to create {} nuget repo of key {}, with {} repositories of {}",
                repoType, virtualRepositoryConfig.getKey(), oppositeRepoType, repoKeys);
    }

    /**
     * The first pending change whose new config has this key wins, searched across all change
     * lists. Changes with a null new config are skipped. With no changes, committed configuration
     * is used.
     */
    @NonNull
    static RepoConfig getRepoConfigFromChanges(String repoKey,
                                               RepositoryConfigService configService,
                                               Map<RepoDetailsType, List<RepoConfigChange>> changesMap) {
        if (changesMap == null || changesMap.isEmpty()) {
            return getRepoConfig(repoKey, configService);
        }
        return changesMap.values().stream()
                .flatMap(Collection::stream)
                .map(RepoConfigChange::getNewRepoConfig)
                .filter(newConfig -> newConfig != null && repoKey.equals(newConfig.getKey()))
                .findFirst()
                .orElseGet(() -> getRepoConfig(repoKey, configService));
    }

    @NonNull
    private static RepoConfig getRepoConfig(String repoKey, RepositoryConfigService repositoryConfigService) {
        // Never returns null; a missing key throws DoesNotExistException.
        return Optional.ofNullable(repositoryConfigService.getRepoConfigByKey(repoKey))
                .orElseThrow(() -> new DoesNotExistException("Selected Repo key " + repoKey + " not found"));
    }

    public static void validateNugetRemoteCachePeriod(RemoteRepoConfig remoteRepoConfig) {
        // A null config or a null type config skips the cache period check.
        if (remoteRepoConfig == null) {
            return;
        }

        RemoteRepositoryRepoTypeConfig typeConfig = remoteRepoConfig.getRepoTypeConfig();
        if (typeConfig == null) {
            return;
        }

        RemoteRepoCachePeriodValidator.assertValidValue(remoteRepoConfig.getUrl(), typeConfig.getRetrievalCachePeriodSecs(),
                remoteRepoConfig.isSmart(), remoteRepoConfig.getPackageType());
    }

    /**
     * Returns true if repository is Smart remote repository of package type Nuget with enableNugetNormalizedVersions set to true
     */
    public static boolean isNugetSmartRepoNormalized(RemoteRepoConfig remoteRepoConfig) {
        // True only for NuGet repos with content synchronisation enabled and the flag equal to
        // "true", ignoring case. Any null along the way gives false.
        if (remoteRepoConfig == null) {
            return false;
        }

        // Executing below method only if Repo Type is nuget
        if (RepoType.NuGet != remoteRepoConfig.getPackageType()) {
            return false;
        }

        // Check if the repository is a 'smart remote' with NormalizedVersion enabled
        return remoteRepoConfig.getRepoTypeConfig() != null &&
                remoteRepoConfig.getRepoTypeConfig().getContentSynchronisation() != null &&
                        remoteRepoConfig.getRepoTypeConfig().getContentSynchronisation().isEnabled() &&
                        remoteRepoConfig.getPackageTypeConfig() != null &&
                        "true".equalsIgnoreCase(remoteRepoConfig.getPackageTypeConfig()
                                .get(PackageTypeConfigFields.ENABLE_NUGET_NORMALIZED_VERSION.getKey()));

    }
}
