package org.talleto.repo.interceptor.config;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.model.VirtualRepositoryRepoTypeConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.spring.ConditionalOnProperty;
import org.jfrog.common.config.validation.NotUnicode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Interceptor for validating compatibility between virtual repositories and the repositories they
 * reference.
 *
 * <p>Enforces that a virtual repository's package type matches the package type of the
 * repositories included in its configuration and of its default deployment repository. This
 * validation is applied for both create and update operations.
 *
 * <p>Virtual repositories must include only repositories with compatible package types.
 */
@Slf4j
@Component
@ConditionalOnProperty(
    name = VirtualRepoConfigChangeInterceptor.VIRTUAL_BLOCK_PACKAGE_TYPE_MISMATCH_PROPERTY_NAME,
    havingValue = "true")
public class VirtualRepoConfigChangeInterceptor implements RepoConfigChangeInterceptor {

    /**
     * This bean exists only when the property equals "true". Without it, virtual repos get no
     * package type check.
     */
    protected static final String VIRTUAL_BLOCK_PACKAGE_TYPE_MISMATCH_PROPERTY_NAME =
            "artifactory.virtual.block.package.type.mismatch";
    private final RepositoryService repositoryService;

    @Autowired
    public VirtualRepoConfigChangeInterceptor(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        var createVirtualChanges =
                repoConfigChanges.filterBy(REPO_CREATE, RepoDetailsType.VIRTUAL);
        var updateVirtualChanges =
                repoConfigChanges.filterBy(REPO_UPDATE, RepoDetailsType.VIRTUAL);

        // Creates come before updates. The first incompatible reference throws and ends validation
        // of the whole batch.
        var allVirtualChanges = new ArrayList<>(createVirtualChanges);
        allVirtualChanges.addAll(updateVirtualChanges);

        validatePackageTypeCompatibility(allVirtualChanges);
    }

    /**
     * Only in case of create/update conditions, we need to validate the package type compatibility
     * between the virtual repository and the references.
     */
    private void validatePackageTypeCompatibility(List<RepoConfigChange> virtualChanges) {
        // Referenced repos are checked before the default deployment repo, so a ref mismatch is
        // reported ahead of a deployment repo mismatch.
        for (var virtualChange : virtualChanges) {
            // The validations are applicable only if the virtual repository references
            // other repositories or a default deployment repository
            validateRefReposPackageTypeCompatibility(virtualChange);
            validateDefaultDeploymentRepoPackageTypeCompatibility(virtualChange);
        }
    }

    private void validateDefaultDeploymentRepoPackageTypeCompatibility(RepoConfigChange virtualChange) {
        // The check is skipped when a create has a blank ref, or an update keeps the same ref. A
        // mismatch that already existed therefore survives unrelated edits.
        if (isDefaultDeploymentRepoUnchanged(virtualChange)) return;

        var virtualRepoConfig = (VirtualRepoConfig) virtualChange.getNewRepoConfig();
        var newDefaultDeploymentRepoRef =
                virtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();
        // Only local or federated repos are searched. If the lookup yields null, the compatibility
        // check returns without error.
        var localConfig =
                repositoryService.getLocalOrFederatedRepoConfigByKey(newDefaultDeploymentRepoRef);
        validatePackageTypeCompatibility(virtualRepoConfig, localConfig);
    }

    private boolean isDefaultDeploymentRepoUnchanged(RepoConfigChange virtualChange) {
        if (virtualChange.isCreate()) {
            var repoTypeConfig = (VirtualRepositoryRepoTypeConfig) virtualChange.getNewRepoConfig().getRepoTypeConfig();
            return StringUtils.isBlank(repoTypeConfig.getDefaultDeploymentRepoRef());
        } else if (virtualChange.isUpdate()) {
            var oldRepoTypeConfig = virtualChange.getOldRepoConfig().getRepoTypeConfig();
            var newRepoTypeConfig = virtualChange.getNewRepoConfig().getRepoTypeConfig();

            return Objects.equals(
                    ((VirtualRepositoryRepoTypeConfig) oldRepoTypeConfig).getDefaultDeploymentRepoRef(),
                    ((VirtualRepositoryRepoTypeConfig) newRepoTypeConfig).getDefaultDeploymentRepoRef());
        }
        // A change that is neither a create nor an update counts as unchanged, so nothing is
        // validated for it.
        return true;
    }

    private void validateRefReposPackageTypeCompatibility(RepoConfigChange virtualChange) {
        // List equality depends on order, so reordering [a, b] to [b, a] triggers a full re-check
        // of every ref.
        if (isRepositoryRefsUnchanged(virtualChange)) return;

        var newRepoConfig = (VirtualRepoConfig) virtualChange.getNewRepoConfig();
        List<@NotUnicode String> repositoryRefs =
                newRepoConfig.getRepoTypeConfig().getRepositoryRefs();
        // Every ref is resolved before any is checked. A key that resolves to null is skipped by
        // the compatibility check.
        var refRepoConfigs = repositoryRefs.stream().map(repositoryService::getRepoConfigByKey).toList();

        for (var refRepoConfig : refRepoConfigs) {
            validatePackageTypeCompatibility(newRepoConfig, refRepoConfig);
        }
    }

    private boolean isRepositoryRefsUnchanged(RepoConfigChange virtualChange) {
        if (virtualChange.isCreate()) {
            var repoTypeConfig = (VirtualRepositoryRepoTypeConfig) virtualChange.getNewRepoConfig().getRepoTypeConfig();
            // On create, null or empty refs mean there is nothing to check.
            return CollectionUtils.isEmpty(repoTypeConfig.getRepositoryRefs());
        } else if (virtualChange.isUpdate()) {
            var oldRepoTypeConfig = virtualChange.getOldRepoConfig().getRepoTypeConfig();
            var newRepoTypeConfig = virtualChange.getNewRepoConfig().getRepoTypeConfig();

            return Objects.equals(
                    ((VirtualRepositoryRepoTypeConfig) oldRepoTypeConfig).getRepositoryRefs(),
                    ((VirtualRepositoryRepoTypeConfig) newRepoTypeConfig).getRepositoryRefs());
        }
        return true;
    }

    /**
     * Validates that the virtual repository's package type is compatible with the referenced repository.
     * A Generic virtual repository accepts any package type. Otherwise, virtual repositories and their
     * referenced repositories can have different package types only if both are:
     * - Maven groups
     * - OCI Type (OCI and HelmOCI)
     *
     * @throws ConfigurationException if the package types are incompatible
     */
    private void validatePackageTypeCompatibility(
            VirtualRepoConfig virtualRepoConfig, RepoConfig repoConfig) {
        // If virtual repo uses Generic package type, skip validation and allow all packages.
        var virtualRepoPackageType = virtualRepoConfig.getPackageType();
        // This runs before the null check, so a Generic virtual repo accepts any reference,
        // including one that could not be resolved.
        if (virtualRepoPackageType == RepoType.Generic) {
            log.debug("Virtual Repo: '{}' package Type is Generic. Skipping package type compatibility validation.",
                    virtualRepoConfig.getKey());
            return;
        }

        // An unresolved repo is passed over silently, not rejected.
        if (repoConfig == null) {
            return;
        }

        var packageType = repoConfig.getPackageType();
        // If both repositories have the same package type, they are compatible.
        if (virtualRepoPackageType == packageType) {
            return;
        }

        // Allow Maven group repositories to be compatible with each other.
        if (virtualRepoPackageType.isMavenGroup() && packageType.isMavenGroup()) {
            return;
        }

        // Allow HelmOCI and OCI-type repositories to be compatible with each other.
        if (isHelmOciGroup(virtualRepoPackageType) && isHelmOciGroup(packageType)) {
            return;
        }

        // Reached only when none of the exemptions apply. The message names both repos and both
        // package types.
        throw new ConfigurationException("Virtual repository '%s' has package type '%s' but includes non-matching repository '%s' with package type '%s'"
                .formatted(virtualRepoConfig.getKey(), virtualRepoPackageType, repoConfig.getKey(), packageType));
    }

    /**
     * Only OCI and HelmOCI form this group, so a HelmOCI virtual repo may include an OCI repo and
     * the reverse.
     */
    private boolean isHelmOciGroup(RepoType repoType) {
        return repoType == RepoType.OCI || repoType == RepoType.HelmOCI;
    }
}
