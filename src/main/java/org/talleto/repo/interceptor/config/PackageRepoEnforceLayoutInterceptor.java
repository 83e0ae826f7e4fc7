/*
 * Enforces Helm layout flags on local and federated repositories before they are saved. A map from
 * package type to handler supplier holds only Helm. Each supplier call builds a fresh handler from
 * the current central Helm general config, listing the enforced fields and whether each is
 * globally on. Updates to an existing repository may not change those fields, except a blank value
 * becoming "false". New repositories and local-to-federated Helm migrations instead get every
 * globally enabled field forced to "true" in their package config. Both steps are skipped while
 * the context or descriptor is missing, or while a repository import is in progress.
 */
package org.talleto.repo.interceptor.config;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.HelmGeneralConfig;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * handles the enforcement of the layout fields (such as 'force non-duplicate chart', 'force metadata name and version matching')
 * under the following cases -
 * 1. new repo is created
 * 2. existing repo is updated from local to federated
 */
@Slf4j
@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
public class PackageRepoEnforceLayoutInterceptor implements RepoConfigChangeInterceptor {
    private final CentralConfigService centralConfigService;
    /**
     * Holds suppliers rather than handlers, so each save reads the general config as it is then,
     * not as it was at construction.
     */
    private final Map<RepoType, Supplier<PackageEnforceLayoutFieldsHandler>> packageTypeToHandlerMap;

    @Autowired
    public PackageRepoEnforceLayoutInterceptor(CentralConfigService centralConfigService) {
        this.centralConfigService = centralConfigService;
        packageTypeToHandlerMap = new EnumMap<>(RepoType.class);
        // Other package types have no entry, so their changes are neither checked nor altered.
        packageTypeToHandlerMap.put(RepoType.Helm, this::createHelmpackageEnforceLayoutFieldsHandler);
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // ContextHelper.get() is checked for null before isReposImportInProgress is called on it.
        if (ContextHelper.get() == null || centralConfigService.getDescriptor() == null ||
                ContextHelper.get().isReposImportInProgress()) {
            log.trace("Skipping enforce layout fields validation during startup or import is in progress");
            return;
        }
        // LOCAL and FEDERATED changes are processed together as one list.
        List<RepoConfigChange> localRepos = getRepoList(mutableRepoConfigChanges);
        // Plain updates are checked first. Creates and migrations are then modified in place.
        validateLocalReposUpdate(localRepos);
        setEnforceLayoutFieldsForNewRepos(localRepos);
    }

    private void validateLocalReposUpdate(List<RepoConfigChange> localRepos) {
        localRepos.stream()
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction()))
                .forEach(repoConfigChange -> {
                    // Updates missing either config are silently skipped.
                    if (repoConfigChange.getOldRepoConfig() == null || repoConfigChange.getNewRepoConfig() == null) {
                        return;
                    }
                    // A migration is exempt here because setEnforceLayoutFieldsForNewRepos forces
                    // its flags instead.
                    if (isLocalToFederatedHelmMigration(repoConfigChange)) {
                        return;
                    }
                    Supplier<PackageEnforceLayoutFieldsHandler> handlerSupplier = packageTypeToHandlerMap.get(
                            repoConfigChange.getNewRepoConfig().getPackageType());
                    if (handlerSupplier != null) {
                        assertEnforceLayoutFieldsNotChange(repoConfigChange, handlerSupplier.get());
                    }
                });
    }

    private void assertEnforceLayoutFieldsNotChange(RepoConfigChange repoConfigChange,
                                                    PackageEnforceLayoutFieldsHandler packageEnforceLayoutFieldsHandler) {
        // When the Helm general config is missing, the handler map is empty and no field is
        // checked.
        Set<String> enforceLayoutFields = packageEnforceLayoutFieldsHandler.getFieldToExpectedValue().keySet();
        enforceLayoutFields.forEach(enforceLayoutField -> {
            String valueFromOldConfig = repoConfigChange.getOldRepoConfig().getPackageTypeConfig().get(enforceLayoutField);
            String valueFromNewConfig = repoConfigChange.getNewRepoConfig().getPackageTypeConfig().get(enforceLayoutField);
            // Example: old blank and new "false" passes. Old "true" to new "false" throws. Old
            // blank to new "true" also throws, because the values differ and the exemption needs
            // "false".
            if (!isOldRepoCase(valueFromOldConfig, valueFromNewConfig) && !Objects.equals(valueFromOldConfig, valueFromNewConfig)) {
                throw new IllegalArgumentException("Cannot change enforce layout field '" + enforceLayoutField + "' for repository: " + repoConfigChange.getRepoKey());
            }
        });
    }

    private boolean isOldRepoCase(String valueFromOldConfig, String valueFromNewConfig) {
        // Only the exact pair of blank, then case-insensitive "false", is exempt.
        return StringUtils.isBlank(valueFromOldConfig) && "false".equalsIgnoreCase(valueFromNewConfig);
    }

    private void setEnforceLayoutFieldsForNewRepos(List<RepoConfigChange> localRepos) {
        localRepos.stream()
                .filter(repoConfigChange -> (RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction()) || isLocalToFederatedHelmMigration(repoConfigChange)))
                .map(RepoConfigChange::getNewRepoConfig)
                .filter(Objects::nonNull)
                .forEach(newLocalRepo -> {
                    Supplier<PackageEnforceLayoutFieldsHandler> handlerSupplier =
                            packageTypeToHandlerMap.get(newLocalRepo.getPackageType());
                    if (handlerSupplier != null) {
                        setEnforceLayoutFieldsIfNeeded(newLocalRepo, handlerSupplier.get());
                    }
                });
    }

    // set the field if the configuration is off but the field is on
    private void setEnforceLayoutFieldsIfNeeded(RepoConfig localRepo,
                                                PackageEnforceLayoutFieldsHandler handler) {
        Map<String, String> packageTypeConfig = localRepo.getPackageTypeConfig();

        handler.getFieldToExpectedValue().forEach((key, value) -> {
            // The flag is unboxed from the map, and a missing or non-"true" config value parses as
            // false, so the field gets written. Example: global flag true with config value
            // "false" becomes "true". A global false leaves the field untouched; nothing is ever
            // set to "false".
            if (value && !Boolean.parseBoolean(packageTypeConfig.get(key))) {
                log.debug("Setting enforce layout field '{}' to true for repository: {}", key, localRepo.getKey());
                // Writes into the map returned by getPackageTypeConfig of the change's new config.
                packageTypeConfig.put(key, "true");
            }
        });
    }

    private List<RepoConfigChange> getRepoList(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // A new LinkedList is built so that addAll does not alter the caller's LOCAL list.
        List<RepoConfigChange> repoConfigChanges = new LinkedList<>(mutableRepoConfigChanges.getOrDefault(RepoDetailsType.LOCAL, List.of()));
        repoConfigChanges.addAll(mutableRepoConfigChanges.getOrDefault(RepoDetailsType.FEDERATED, List.of()));
        return repoConfigChanges;
    }

    private PackageEnforceLayoutFieldsHandler createHelmpackageEnforceLayoutFieldsHandler() {
        // Any missing level of the descriptor chain yields a handler with no fields, which
        // disables both checking and forcing.
        if (centralConfigService.getDescriptor() == null ||
                centralConfigService.getDescriptor().getRepositoriesGeneralConfig() == null ||
                centralConfigService.getDescriptor().getRepositoriesGeneralConfig().getHelm() == null) {
            return new PackageEnforceLayoutFieldsHandler(Map.of());
        }
        HelmGeneralConfig generalConfig = centralConfigService.getDescriptor().getRepositoriesGeneralConfig().getHelm();
        // These keys are looked up directly in a repository's package type config map, so they
        // must match its keys exactly.
        return new PackageEnforceLayoutFieldsHandler(
                Map.of(
                        "forceMetadataNameVersion", generalConfig.isForceMetadataNameVersion(),
                        "forceNonDuplicateChart", generalConfig.isForceNonDuplicateChart()
                )
        );
    }

    /**
     * Pairs each enforced field name with whether the global Helm setting currently enables it.
     */
    private record PackageEnforceLayoutFieldsHandler(Map<String, Boolean> fieldToExpectedValue) {
        public Map<String, Boolean> getFieldToExpectedValue() {
            return fieldToExpectedValue;
        }
    }

    private boolean isLocalToFederatedHelmMigration(RepoConfigChange change) {
        // True only for an update with both configs present, whose repo type goes from LOCAL to
        // FEDERATED and whose new package type is Helm.
        return RepoConfigChange.ConfigAction.REPO_UPDATE.equals(change.getConfigAction())
                && change.getOldRepoConfig() != null
                && change.getNewRepoConfig() != null
                && change.getOldRepoConfig().getRepoType() == RepoDetailsType.LOCAL
                && change.getNewRepoConfig().getRepoType() == RepoDetailsType.FEDERATED
                && change.getNewRepoConfig().getPackageType() == RepoType.Helm;
    }
}
