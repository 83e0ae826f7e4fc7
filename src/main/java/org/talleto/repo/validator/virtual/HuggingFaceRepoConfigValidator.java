/*
 * Ensures that a HuggingFaceML virtual repository aggregates only repositories whose package-type
 * config marks them as using the new ML layout. The public validate delegates to a private
 * overload and supplies a resolver that loads each referenced repository's config by key through
 * RepositoryService. The overload skips a null config, a missing service and other package types.
 * It then resolves every referenced key and throws InvalidOperationException if any resolved
 * repository lacks the layout flag. getRepoType ties this validator to HuggingFaceML, the key
 * VirtualRepoPackageValidator uses for dispatch.
 */
package org.talleto.repo.validator.virtual;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.InvalidOperationException;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.util.DoesNotExistException;
import org.talleto.util.PackageTypeConfigFields;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class HuggingFaceRepoConfigValidator implements VirtualRepoPackageSpecificValidator {


    /**
     * Resolves repository keys to configs; the overload below logs and skips validation if it is
     * null.
     */
    private final RepositoryService repositoryService;

    @Autowired
    public HuggingFaceRepoConfigValidator(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public void validate(VirtualRepoConfig virtualRepoConfig) {
        // Passes the key lookup as a function, so the checking overload depends only on a resolver
        // it is given.
        validate(virtualRepoConfig, this::getRepoConfig);
    }

    @Override
    public RepoType getRepoType() {
        return RepoType.HuggingFaceML;
    }

    @NonNull
    private RepoConfig getRepoConfig(String repoKey) {
        // Turns a null lookup result into DoesNotExistException naming the key, so an unknown
        // referenced repository fails here instead of causing a null dereference in the layout
        // check.
        return Optional
                .ofNullable(repositoryService.getRepoConfigByKey(repoKey))
                .orElseThrow(() -> new DoesNotExistException("Selected Repo key: '" + repoKey + "' not found"));
    }

    private void validate(
            VirtualRepoConfig virtualRepoConfig,
            Function<String, RepoConfig> repoConfigResolver
    ) {

        // A null config is logged and accepted, not rejected.
        if (virtualRepoConfig == null) {
            log.warn("Validation skipped because, VirtualRepoConfig is null repoKey: {}", virtualRepoConfig);
            return;
        }

        if (repositoryService == null) {
            log.warn(
                    "Validation skipped because, RepositoryConfigService is null for repoKey: {}",
                    virtualRepoConfig.getKey()
            );
            return;
        }

        // Configs of any other package type pass without checks, even when called directly rather
        // than through type-based dispatch.
        if (virtualRepoConfig.getPackageType() != RepoType.HuggingFaceML) {
            log.debug(
                    "Validation skipped because, VirtualRepoConfig is not of HuggingFaceML type for repoKey: {}",
                    virtualRepoConfig.getKey()
            );
            return;
        }

        // Every referenced key is resolved in order, and an unknown key throws from the resolver.
        // For example, refs [a, b] where b's layout value is "false" give a one-element list,
        // which triggers the exception below.
        List<RepoConfig> conflictingRepos = virtualRepoConfig.getRepoTypeConfig()
                                                             .getRepositoryRefs()
                                                             .stream()
                                                             .map(repoConfigResolver)
                                                             .filter(repo -> !getHuggingFaceLayout(repo))
                                                             .toList();

        // The message names the virtual repository and its type, not which aggregated repositories
        // failed.
        if (!conflictingRepos.isEmpty()) {
            throw new InvalidOperationException(
                    String.format(
                            "Virtual repository '%s' of type '%s' contains repositories that do not use the new ML layout. All aggregated repositories must use the new ML layout.",
                            virtualRepoConfig.getKey(),
                            virtualRepoConfig.getPackageType()
                    )
            );
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so an absent key (null), "yes" or
     * any other value counts as not using the new layout.
     */
    private static boolean getHuggingFaceLayout(RepoConfig repoConfig) {
        return Boolean.parseBoolean(
                repoConfig.getPackageTypeConfig().get(PackageTypeConfigFields.HUGGINGFACE_ML_REPO_LAYOUT.getKey()));
    }
}
