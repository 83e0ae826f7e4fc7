/*
 * Adjusts or rejects repository configuration changes per package type before they are saved.
 * onBeforeSave walks every change in the map, and a change whose new config names a package type
 * with a registered handler is passed to that handler. Handlers edit the new config in place or
 * throw IllegalArgumentException to reject the change. NuGet updates restore the old
 * enableNormalizedVersion value unless a caller marker keeps the new one. HuggingFaceML creates
 * set the layout flag and updates may not change it, while Terraform and AI editor extension
 * remote repos get bypass-head-requests turned on.
 */
package org.talleto.ph;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepositoryRepoTypeConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.util.PackageTypeConfigFields;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PackageRepoConfigChangeInterceptor implements RepoConfigChangeInterceptor {

    /**
     * Key in the package-type config map; its value is copied or removed as a raw string and never
     * parsed.
     */
    private static final String ENABLE_NORMALIZED_VERSION = "enableNormalizedVersion";
    /**
     * Internal-only marker key in {@link RepoConfig#getPackageTypeConfig()} used to opt out of
     * {@link #overrideEnableNormalizationConfiguration(RepoConfigChange)} for a single update.
     * Callers set it to {@code "true"} on the new config when the repository's
     * {@code enableNormalizedVersion} flag must survive the save. The interceptor strips it
     * before the config is saved.
     */
    public static final String SKIP_NORMALIZATION_OVERRIDE_MARKER = "__skipNormalizationOverride";
    /**
     * Filled once in the constructor and only read afterwards; package types without an entry pass
     * through unchanged.
     */
    private final Map<RepoType, Consumer<RepoConfigChange>> handlers = new EnumMap<>(RepoType.class);

    public PackageRepoConfigChangeInterceptor() {
        handlers.put(RepoType.NuGet, this::handleNugetConfigurationChange);
        handlers.put(RepoType.HuggingFaceML, this::handleHuggingFaceConfigurationChange);
        handlers.put(RepoType.Terraform, this::handleTerraformConfigurationChange);
        handlers.put(RepoType.AIEditorExtensions, this::handleAiEditorExtensionsConfigurationChange);
    }

    private void handleTerraformConfigurationChange(RepoConfigChange repoConfigChange) {
        RepoConfig newRepoConfig = repoConfigChange.getNewRepoConfig();
        if (newRepoConfig != null) {
            // Only the new config is read, so this runs the same way for creates and updates.
            String registryUrl = newRepoConfig.getPackageTypeConfig().get(PackageTypeConfigFields.TERRAFORM_REGISTRY_URL.getKey());
            // Exact string match: a trailing slash or a different case leaves the flag untouched.
            // Only remote repo configs are changed, and the pattern variable gives the cast
            // config.
            if (("https://registry.terraform.io".equals(registryUrl)|| "https://registry.opentofu.org".equals(registryUrl)
                    || "https://tf.app.wiz.io".equals(registryUrl)) &&
                    newRepoConfig.getRepoTypeConfig() instanceof RemoteRepositoryRepoTypeConfig remoteRepoConfig) {
                remoteRepoConfig.setBypassHeadRequests(true);
            }
        }
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // A null map yields an empty stream and nothing happens. Each map value is a list, so two
        // flatMaps reach single changes: {A:[c1,c2], B:[c3]} handles c1, c2 and c3.
        Optional.ofNullable(mutableRepoConfigChanges)
                .map(Map::values)
                .stream()
                .flatMap(Collection::stream)
                .flatMap(Collection::stream)
                .forEach(this::handleRepoConfigChange);

    }

    private void handleRepoConfigChange(RepoConfigChange configChange) {
        Optional<RepoType> packageType = getPackageType(configChange);
        // A null change, null new config or null package type gives an empty Optional, and so does
        // a type with no handler. A handler therefore only ever sees a change whose new config is
        // non-null.
        packageType.map(handlers::get).ifPresent(handler -> handler.accept(configChange));
    }

    private Optional<RepoType> getPackageType(RepoConfigChange change) {
        return Optional.ofNullable(change)
                .map(RepoConfigChange::getNewRepoConfig)
                .map(RepoConfig::getPackageType);
    }

    private void handleNugetConfigurationChange(RepoConfigChange change) {
        // Only updates that carry both configs are touched; NuGet creates pass through unchanged.
        if (isUpdateAction(change)) {
            log.debug("Executing NuGet update configuration interceptor for repository {}", change.getRepoKey());
            // Internal callers can set a marker on the new package-type config to opt out of the
            // normalisation override. Honour the marker, remove it so it never reaches storage,
            // and leave the preserved flag untouched.
            if (consumeSkipNormalizationOverrideMarker(change)) {
                log.info("Skip-normalization-override marker detected for repository {} - preserving enableNormalizedVersion as set by caller",
                        change.getRepoKey());
                // Returning here skips the override, so whatever enableNormalizedVersion the
                // caller put in the new config is what gets saved.
                return;
            }
            // Replaces the caller's enableNormalizedVersion with the stored one.
            overrideEnableNormalizationConfiguration(change);
        }
    }

    /**
     * Removes {@link #SKIP_NORMALIZATION_OVERRIDE_MARKER} from the new package-type config, if
     * present, and returns true only if its value was {@code "true"}.
     */
    private boolean consumeSkipNormalizationOverrideMarker(RepoConfigChange change) {
        // A missing change, new config or package-type map returns false and removes nothing.
        Map<String, String> newConfig = Optional.ofNullable(change)
                .map(RepoConfigChange::getNewRepoConfig)
                .map(RepoConfig::getPackageTypeConfig)
                .orElse(null);
        if (newConfig == null) {
            return false;
        }
        // The marker is removed whatever its value, but only "true" returns true; with "false" or
        // "yes" it is still stripped and the override runs.
        return "true".equals(newConfig.remove(SKIP_NORMALIZATION_OVERRIDE_MARKER));
    }

    private void handleHuggingFaceConfigurationChange(RepoConfigChange change) {
        // Read once per change; in dev mode the update check below is skipped.
        boolean isDevMode = ConstantValues.dev.getBoolean();
        if (isCreateAction(change)) {
            log.debug("Executing HuggingFaceML create configuration interceptor for repository {}", change.getRepoKey());
            // On create, the layout flag is always written from the constant and replaces any
            // value the caller sent.
            Optional.ofNullable(change.getNewRepoConfig())
                    .ifPresent(config -> config.getPackageTypeConfig()
                            .put("isMlRepoLayout", ConstantValues.huggingFaceMLEnableFrogMLLayout.getString()));
        } else if (isUpdateAction(change)) {
            log.debug("Executing HuggingFaceML update configuration interceptor for repository {}", change.getRepoKey());
            RepoConfig oldRepoConfig = change.getOldRepoConfig();
            RepoConfig newRepoConfig = change.getNewRepoConfig();
            // The new value is checked only when the old config holds isMlRepoLayout; a repo
            // stored without the key may set it freely. Comparison uses equals, so old "true"
            // against a new config that lacks the key counts as a change and is rejected.
            Optional.ofNullable(oldRepoConfig)
                    .map(RepoConfig::getPackageTypeConfig)
                    .map(config -> config.get("isMlRepoLayout"))
                    .ifPresent(value -> {
                        if (newRepoConfig != null && newRepoConfig.getPackageTypeConfig() != null && !isDevMode) {
                            if (!value.equals(newRepoConfig.getPackageTypeConfig().get("isMlRepoLayout"))) {
                                // The exception propagates out of onBeforeSave.
                                throw new IllegalArgumentException("Cannot change field 'isMlRepoLayout' for repository: " + change.getRepoKey());
                            }
                        }
                    });
        }
    }
    
    private void handleAiEditorExtensionsConfigurationChange(RepoConfigChange change) {
        boolean isCreate = isCreateAction(change);
        boolean isUpdate = isUpdateAction(change);
        RepoConfig newRepoConfig = change.getNewRepoConfig();
        // Changes that arrive through onBeforeSave always have a new config, because
        // getPackageType requires one. Non-remote repos are left untouched.
        if (!(Objects.requireNonNull(newRepoConfig).getRepoTypeConfig() instanceof RemoteRepositoryRepoTypeConfig)) {
            log.debug("Ai Editor Extensions config skipped for non-remote repo '{}'", change.getRepoKey());
            return;
        }
        // This cast cannot fail, because the instanceof check above already passed.
        RemoteRepositoryRepoTypeConfig remoteRepoConfig = (RemoteRepositoryRepoTypeConfig)change.getNewRepoConfig().getRepoTypeConfig();
        
        if (isCreate) {
            log.debug("Executing AI-Editor Extensions create configuration interceptor for repository {}", change.getRepoKey());
            // Forced on for a new remote repo, whatever the request held.
            remoteRepoConfig.setBypassHeadRequests(true);
        } else if (isUpdate && change.getOldRepoConfig() != null) {
            log.debug("Executing AI-Editor Extensions update configuration interceptor for repository {}", change.getRepoKey());
            
            // Prevent changing bypass Head Requests property
            RemoteRepositoryRepoTypeConfig oldRemoteRepoConfig = (RemoteRepositoryRepoTypeConfig) change.getOldRepoConfig().getRepoTypeConfig();
            // A null old repo-type config counts as false.
            boolean oldValue = oldRemoteRepoConfig != null && oldRemoteRepoConfig.isBypassHeadRequests();
            boolean newValue = remoteRepoConfig.isBypassHeadRequests();
            // The flag is set to true before the check, so it ends up true in every update path.
            // For example, old true and new false sets true and then throws, and old false and new
            // false becomes true without an error.
            remoteRepoConfig.setBypassHeadRequests(true);
            if (oldValue && !newValue) {
                String message = String.format("Changing 'bypass Head Requests' is not allowed for VS Code remote repository: %s", change.getRepoKey());
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
        }
    }


    private boolean isUpdateAction(RepoConfigChange change) {
        // All three conditions must hold; an update missing either config is not treated as an
        // update.
        return change.getConfigAction() == RepoConfigChange.ConfigAction.REPO_UPDATE &&
                !Objects.isNull(change.getNewRepoConfig()) &&
                !Objects.isNull(change.getOldRepoConfig());
    }

    private boolean isCreateAction(RepoConfigChange change) {
        // A create needs only the new config.
        return change.getConfigAction() == RepoConfigChange.ConfigAction.REPO_CREATE &&
                !Objects.isNull(change.getNewRepoConfig());
    }

    private void overrideEnableNormalizationConfiguration(RepoConfigChange change) {
        RepoConfig oldRepoConfig = change.getOldRepoConfig();
        RepoConfig newRepoConfig = change.getNewRepoConfig();

        // If the old config holds the key, its value is copied into the new config. If the old
        // config, its package-type map or the key is missing, the key is removed from the new
        // config. For example, old "false" with new "true" saves "false", and no old key with new
        // "true" removes the key.
        Optional.ofNullable(oldRepoConfig)
                .map(RepoConfig::getPackageTypeConfig)
                .map(config -> config.get(ENABLE_NORMALIZED_VERSION))
                .ifPresentOrElse(configValue ->
                                resetNormalizationFlagInNewConfig(configValue, newRepoConfig),
                        () -> removeKeyInNewConfigIfPresent(newRepoConfig));
    }

    private void resetNormalizationFlagInNewConfig(String configValue, RepoConfig newRepoConfig) {
        Optional.ofNullable(newRepoConfig).ifPresent(config -> config.getPackageTypeConfig()
                .put(ENABLE_NORMALIZED_VERSION, configValue));
    }

    private void removeKeyInNewConfigIfPresent(RepoConfig newRepoConfig) {
        Optional.ofNullable(newRepoConfig).ifPresent(config -> config.getPackageTypeConfig()
                .remove(ENABLE_NORMALIZED_VERSION));

    }
}
