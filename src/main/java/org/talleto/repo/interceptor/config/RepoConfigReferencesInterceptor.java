/*
 * Before repo config changes are saved, checks that the references in created or updated repo
 * configs point at entries that exist: repo layouts, proxies, key pairs and property sets in the
 * central config descriptor, and repos for virtual repo members and default deployment targets.
 * onBeforeSave collects the create and update changes per repo type, then runs the validators one
 * after another. A missing reference fails the save with ConfigurationException unless the change
 * is an update whose old config already held that same dangling reference. In that case the
 * reference is cleared from the new config object in place and a warning is logged. Nothing is
 * checked until the config context has been created.
 */
package org.talleto.repo.interceptor.config;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;
import static org.talleto.repo.RepoDetailsType.FEDERATED;
import static org.talleto.repo.RepoDetailsType.LOCAL;
import static org.talleto.repo.RepoDetailsType.RELEASE_BUNDLE;
import static org.talleto.repo.RepoDetailsType.REMOTE;
import static org.talleto.repo.RepoDetailsType.VIRTUAL;

@Component
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class RepoConfigReferencesInterceptor implements RepoConfigChangeInterceptor {

    /**
     * Arguments in order: repo key, reference type label, reference key; e.g. ("libs", "proxy",
     * "corp") gives "Cannot create or update repo 'libs': proxy reference 'corp' does not exist in
     * the config descriptor."
     */
    static final String ERR_REF_DOES_NOT_EXIST = "Cannot create or update repo '%s': %s reference '%s' does not exist" +
            " in the config descriptor.";
    static final String WARN_REF_DOES_NOT_EXIST = "Repo '%s': contains %s reference '%s' does not exist in the config" +
            " descriptor.";

    /**
     * Supplies the descriptor that layout, proxy, key pair and property set references are looked
     * up in.
     */
    private final CentralConfigService configService;
    /**
     * Answers whether a repo key already exists in the system, used only for virtual repo
     * references.
     */
    private final RepositoryService repositoryService;

    /**
     * Reference type labels, passed as the second format argument of both message templates.
     */
    private static final String PROP_SET_REF_TYPE = "property set";
    private static final String PROXY_REF_TYPE = "proxy";
    private static final String REPO_LAYOUT_REF_TYPE = "repo layout";
    private static final String SECONDARY_KEY_PAIR_REF_TYPE = "secondary key pair";
    private static final String PRIMARY_KEY_PAIR_REF_TYPE = "primary key pair";
    private static final String REPO_REF_TYPE = "repo";

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // Until the context exists, changes pass through unvalidated and unmodified.
        if (!configService.isContextCreated()) {
            return;
        }

        // Read once and shared by every validator in this call.
        CentralConfigDescriptor configDescriptor = configService.getDescriptor();

        // Only REPO_CREATE and REPO_UPDATE changes are kept; a repo type missing from the map
        // gives an empty list.
        List<RepoConfigChange> newLocalRepoConfigChanges =
                getNewRepoConfigsOfType(mutableRepoConfigChanges, LOCAL);
        List<RepoConfigChange> newRemoteRepoConfigChanges =
                getNewRepoConfigsOfType(mutableRepoConfigChanges, REMOTE);
        List<RepoConfigChange> newFedRepoConfigChanges =
                getNewRepoConfigsOfType(mutableRepoConfigChanges, FEDERATED);
        List<RepoConfigChange> newVirtualRepoConfigChanges =
                getNewRepoConfigsOfType(mutableRepoConfigChanges, VIRTUAL);
        List<RepoConfigChange> newReleaseBundleRepoConfigChanges =
                getNewRepoConfigsOfType(mutableRepoConfigChanges, RELEASE_BUNDLE);

        // Checks that apply to every repo type run over this combined list, in the order remote,
        // local, virtual, federated, release bundle, so the first offending change in that order
        // decides which exception is thrown.
        List<RepoConfigChange> allNewRepoConfigChanges = Stream.of(newRemoteRepoConfigChanges,
                newLocalRepoConfigChanges, newVirtualRepoConfigChanges, newFedRepoConfigChanges,
                newReleaseBundleRepoConfigChanges)
                .flatMap(List::stream)
                .toList();

        // The first exception stops the remaining validators, but references already cleared by
        // earlier validators stay cleared on the new config objects.
        validateRepoLayoutRef(allNewRepoConfigChanges, newRemoteRepoConfigChanges, configDescriptor);
        validateProxyRef(newRemoteRepoConfigChanges, newFedRepoConfigChanges, configDescriptor);
        validateKeyPairRef(allNewRepoConfigChanges, configDescriptor);
        validatePropertySetRefs(newLocalRepoConfigChanges, newReleaseBundleRepoConfigChanges,
                newFedRepoConfigChanges, newRemoteRepoConfigChanges, configDescriptor);
        validateRepoConfigRefs(allNewRepoConfigChanges, newVirtualRepoConfigChanges);
    }

    /**
     * The base repo layout ref is checked for every change, and the remote-specific layout ref
     * only for remote changes.
     */
    private void validateRepoLayoutRef(List<RepoConfigChange> allNewRepoConfigChanges,
            List<RepoConfigChange> newRemoteRepoConfigChanges, CentralConfigDescriptor configDescriptor) {
        // validate repo layout ref for all the new repo configs
        allNewRepoConfigChanges
                .forEach(repoConfigChange -> handleRepoLayoutRef(configDescriptor, repoConfigChange));

        // validate remoteRepoLayout ref for all the new remote repo configs
        newRemoteRepoConfigChanges
                .forEach(remoteRepoConfigChange -> handleRemoteRepoLayoutRef(configDescriptor,
                        remoteRepoConfigChange));
    }

    private void handleRemoteRepoLayoutRef(CentralConfigDescriptor configDescriptor,
            RepoConfigChange remoteRepoConfigChange) {
        // Assumes every change filed under REMOTE carries a RemoteRepoConfig in both new and old
        // positions.
        String remoteRepoLayoutRef = ((RemoteRepoConfig) remoteRepoConfigChange.getNewRepoConfig())
                .getRepoTypeConfig()
                .getRemoteRepoLayoutRef();
        // A null ref means nothing to check; a ref found in the descriptor is kept as is.
        if (remoteRepoLayoutRef != null && configDescriptor.getRepoLayout(remoteRepoLayoutRef) == null) {
            // fail if not updating an existing repo config
            if (remoteRepoConfigChange.getOldRepoConfig() == null) {
                throw new ConfigurationException(getErrorMessage(remoteRepoConfigChange.getRepoKey(),
                        REPO_LAYOUT_REF_TYPE, remoteRepoLayoutRef));
            }
            // Example: the old and new refs are both "m2" and "m2" is missing from the descriptor,
            // so the ref is cleared and a warning is logged; if the new ref were "m3" instead, the
            // save would fail.
            String oldRemoteRepoLayoutRef = ((RemoteRepoConfig) remoteRepoConfigChange.getOldRepoConfig())
                    .getRepoTypeConfig()
                    .getRemoteRepoLayoutRef();
            // fail if new value doesn't correspond to the old value (different ref).
            if (!remoteRepoLayoutRef.equals(oldRemoteRepoLayoutRef)) {
                throw new ConfigurationException(getErrorMessage(remoteRepoConfigChange.getRepoKey(),
                        REPO_LAYOUT_REF_TYPE, remoteRepoLayoutRef));
            }
            ((RemoteRepoConfig) remoteRepoConfigChange.getNewRepoConfig()).getRepoTypeConfig().setRemoteRepoLayoutRef(null);
            log.warn(getWarnMessage(remoteRepoConfigChange.getRepoKey(),
                    REPO_LAYOUT_REF_TYPE, remoteRepoLayoutRef));
        }
    }

    /**
     * Same tolerance rule as the remote layout check, applied to the base config layout ref of any
     * repo type.
     */
    private void handleRepoLayoutRef(CentralConfigDescriptor configDescriptor,
            RepoConfigChange repoConfigChange) {
        String repoLayoutRef = repoConfigChange.getNewRepoConfig().getBaseConfig().getRepoLayoutRef();
        if (repoLayoutRef != null && configDescriptor.getRepoLayout(repoLayoutRef) == null) {
            // fail if not updating an existing repo config
            if (repoConfigChange.getOldRepoConfig() == null) {
                throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                        REPO_LAYOUT_REF_TYPE, repoLayoutRef));
            }
            String oldRepoLayoutRef = repoConfigChange.getOldRepoConfig().getBaseConfig().getRepoLayoutRef();
            // fail if new value doesn't correspond to the old value (different ref).
            if (!repoLayoutRef.equals(oldRepoLayoutRef)) {
                throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                        REPO_LAYOUT_REF_TYPE, repoLayoutRef));
            }
            repoConfigChange.getNewRepoConfig().getBaseConfig().setRepoLayoutRef(null);
            log.warn(getWarnMessage(repoConfigChange.getRepoKey(), REPO_LAYOUT_REF_TYPE, repoLayoutRef));
        }
    }

    private void validateProxyRef(List<RepoConfigChange> newRemoteRepoConfigChanges,
            List<RepoConfigChange> newFedRepoConfigChanges, CentralConfigDescriptor configDescriptor) {
        // validate proxy ref for all the new remote repo configs
        newRemoteRepoConfigChanges
                .forEach(repoConfigChange -> {
                    String proxyRef = ((RemoteRepoConfig) repoConfigChange.getNewRepoConfig())
                            .getProxyRef();
                    // A created remote repo has no old config, so oldProxyRef stays null and any
                    // missing proxy ref then fails in handleProxyRef.
                    String oldProxyRef = repoConfigChange.getOldRepoConfig() == null ? null : ((RemoteRepoConfig)
                            repoConfigChange.getOldRepoConfig()).getProxyRef();
                    handleProxyRef(configDescriptor, repoConfigChange, proxyRef, oldProxyRef);
                });

        // validate proxy ref for all the new federated repo configs
        newFedRepoConfigChanges.forEach(repoConfigChange -> {
            String proxyRef = ((FederatedRepoConfig) repoConfigChange.getNewRepoConfig())
                    .getProxyRef();
            String oldProxyRef = null;
            RepoConfig oldRepoConfig = repoConfigChange.getOldRepoConfig();
            // An old config of another type is treated as having no proxy ref, so a missing ref
            // fails as it would for a new repo.
            if (oldRepoConfig instanceof FederatedRepoConfig) {
                FederatedRepoConfig oldFedRepoConfig = (FederatedRepoConfig) oldRepoConfig;
                oldProxyRef = oldFedRepoConfig.getProxyRef();
            }
            handleProxyRef(configDescriptor, repoConfigChange, proxyRef, oldProxyRef);
        });
    }

    /**
     * There is no separate check for a created repo here: a null oldProxyRef never equals a
     * non-null proxyRef, so a missing proxy on a new repo throws.
     */
    private void handleProxyRef(CentralConfigDescriptor configDescriptor, RepoConfigChange repoConfigChange,
            String proxyRef, String oldProxyRef) {
        if (proxyRef != null && configDescriptor.getProxy(proxyRef) == null) {
            if (!proxyRef.equals(oldProxyRef)) {
                throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(), PROXY_REF_TYPE,
                        proxyRef));
            }
            // The proxy ref is cleared on whichever of the two config types the new config is,
            // before the warning is logged.
            if (repoConfigChange.getNewRepoConfig() instanceof RemoteRepoConfig) {
                // only remote, federated repos may have proxyRef
                RemoteRepoConfig remoteRepoConfig = (RemoteRepoConfig) repoConfigChange.getNewRepoConfig();
                remoteRepoConfig.getRepoTypeConfig().setProxyRef(null);
            }
            if (repoConfigChange.getNewRepoConfig() instanceof FederatedRepoConfig) {
                // only remote, federated repos may have proxyRef
                FederatedRepoConfig federatedRepoConfig = (FederatedRepoConfig) repoConfigChange.getNewRepoConfig();
                federatedRepoConfig.getRepoTypeConfig().setProxyRef(null);
            }
            log.warn(getWarnMessage(repoConfigChange.getRepoKey(), PROXY_REF_TYPE, proxyRef));
        }
    }

    /**
     * Virtual repos are left out; every other new config is cast to RealRepoConfig to reach its
     * property set refs.
     */
    private void validatePropertySetRefs(List<RepoConfigChange> newLocalRepoConfigChanges,
            List<RepoConfigChange> newReleaseBundleRepoConfigChanges,
            List<RepoConfigChange> newFederatedRepoConfigChanges, List<RepoConfigChange> newRemoteRepoConfigChanges,
            CentralConfigDescriptor configDescriptor) {
        // all these repo types may contain PropertySetRefs
        // validate property set refs for all the new local, remote, federated and release bundle repo configs
        Stream.of(newLocalRepoConfigChanges, newReleaseBundleRepoConfigChanges, newFederatedRepoConfigChanges,
                newRemoteRepoConfigChanges).flatMap(List::stream)
                .forEach(repoConfigChange -> {
                    List<String> propertySetRefs = ((RealRepoConfig) repoConfigChange.getNewRepoConfig())
                            .getRepoTypeConfig()
                            .getPropertySetRefs();
                    handlePropertySetRefs(configDescriptor, repoConfigChange, propertySetRefs);
                });
    }

    private void handlePropertySetRefs(CentralConfigDescriptor configDescriptor, RepoConfigChange repoConfigChange,
            List<String> propertySetRefs) {
        // A null list means no property sets were specified, so there is nothing to validate or
        // remove.
        if (propertySetRefs == null) {
            return;
        }
        // Refs to drop are gathered first and removed after the loop, so the list being iterated
        // is never changed during iteration.
        List<String> propertySetRefsToRemove = new ArrayList<>();
        propertySetRefs.forEach(propertySetRef -> {
            // Null entries are skipped; a ref is missing when no property set in the descriptor
            // has that name.
            if (propertySetRef != null && configDescriptor.getPropertySets().stream()
                    .noneMatch(propertySet -> propertySetRef.equals(propertySet.getName()))) {
                // fail if not updating an existing repo config
                RealRepoConfig oldRepoConfig = (RealRepoConfig) repoConfigChange.getOldRepoConfig();
                // Example: new refs ["a","b"], old refs ["a"], descriptor holds only "b": "a" is
                // warned and removed, leaving ["b"]; had "b" also been missing, it would throw,
                // since it was not in the old list.
                if (oldRepoConfig == null) {
                    throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                            PROP_SET_REF_TYPE, propertySetRef));
                }
                // fail if the property set wasn't referenced before
                List<String> oldPropertySetRefs = oldRepoConfig.getRepoTypeConfig()
                        .getPropertySetRefs();
                if (oldPropertySetRefs == null || !oldPropertySetRefs.contains(propertySetRef)) {
                    throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                            PROP_SET_REF_TYPE, propertySetRef));
                }
                // mark the property set ref for removal
                propertySetRefsToRemove.add(propertySetRef);
                log.warn(getWarnMessage(repoConfigChange.getRepoKey(), PROP_SET_REF_TYPE, propertySetRef));
            }
        });
        // remove the property set refs from the config
        if (!propertySetRefsToRemove.isEmpty()) {
            // Do not directly modify the existing list, set a filtered copy instead
            List<String> newPropertySetRefs = new ArrayList<>(propertySetRefs);
            // removeAll drops every occurrence, so duplicate entries of a dangling ref all
            // disappear.
            newPropertySetRefs.removeAll(propertySetRefsToRemove);
            ((RealRepoConfig) repoConfigChange.getNewRepoConfig())
                    .getRepoTypeConfig()
                    .setPropertySetRefs(newPropertySetRefs);
        }
    }

    /**
     * The primary key pair is checked before the secondary one, so a primary failure means the
     * secondary is never checked.
     */
    private void validateKeyPairRef(List<RepoConfigChange> allNewRepoConfigs, CentralConfigDescriptor configDescriptor) {
        allNewRepoConfigs.forEach(repoConfigChange -> {
            handlePrimaryKeyPair(configDescriptor, repoConfigChange);
            handleSecondaryKeyPair(configDescriptor, repoConfigChange);
        });
    }

    /**
     * Same rule as the primary key pair: a missing secondary ref fails a created repo or a changed
     * ref, and is cleared with a warning when the update kept the old ref.
     */
    private void handleSecondaryKeyPair(CentralConfigDescriptor configDescriptor,
            RepoConfigChange repoConfigChange) {
        String secondaryKeyPairRef = repoConfigChange.getNewRepoConfig().getSecurityConfig().getSecondaryKeyPairRef();
        if (secondaryKeyPairRef != null && configDescriptor.getKeyPair(secondaryKeyPairRef) == null) {
            // fail if not updating an existing repo config
            if (repoConfigChange.getOldRepoConfig() == null) {
                throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                        SECONDARY_KEY_PAIR_REF_TYPE, secondaryKeyPairRef));
            }
            String oldKeyPairRef = repoConfigChange.getOldRepoConfig().getSecurityConfig()
                    .getSecondaryKeyPairRef();
            // fail if new value doesn't correspond to the old value (different ref).
            if (!secondaryKeyPairRef.equals(oldKeyPairRef)) {
                throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                        SECONDARY_KEY_PAIR_REF_TYPE, secondaryKeyPairRef));
            }
            repoConfigChange.getNewRepoConfig().getSecurityConfig().setSecondaryKeyPairRef(null);
            log.warn(getWarnMessage(repoConfigChange.getRepoKey(), SECONDARY_KEY_PAIR_REF_TYPE, secondaryKeyPairRef));
        }
    }

    private void handlePrimaryKeyPair(CentralConfigDescriptor configDescriptor,
            RepoConfigChange repoConfigChange) {
        // Assumes every new config has a non-null security config.
        String primaryKeyPairRef = repoConfigChange.getNewRepoConfig().getSecurityConfig().getPrimaryKeyPairRef();
        if (primaryKeyPairRef != null && configDescriptor.getKeyPair(primaryKeyPairRef) == null) {
            // fail if not updating an existing repo config
            if (repoConfigChange.getOldRepoConfig() == null) {
                throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                        PRIMARY_KEY_PAIR_REF_TYPE, primaryKeyPairRef));
            }
            String oldKeyPairRef = repoConfigChange.getOldRepoConfig().getSecurityConfig().getPrimaryKeyPairRef();
            // fail if new value doesn't correspond to the old value (different ref).
            if (!primaryKeyPairRef.equals(oldKeyPairRef)) {
                throw new ConfigurationException(getErrorMessage(repoConfigChange.getRepoKey(),
                        PRIMARY_KEY_PAIR_REF_TYPE, primaryKeyPairRef));
            }
            repoConfigChange.getNewRepoConfig().getSecurityConfig().setPrimaryKeyPairRef(null);
            log.warn(getWarnMessage(repoConfigChange.getRepoKey(), PRIMARY_KEY_PAIR_REF_TYPE, primaryKeyPairRef));
        }
    }

    /**
     * Returns the create and update changes for one repo type, or an empty list when the map has
     * no entry for it.
     */
    private List<RepoConfigChange> getNewRepoConfigsOfType(
            Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges,
            RepoDetailsType repoType) {
        List<RepoConfigChange> repoConfigChangesOfType = repoConfigChanges.getOrDefault(
                repoType, List.of());
        return getNewRepoConfigChanges(repoConfigChangesOfType);
    }

    @Nonnull
    private List<RepoConfigChange> getNewRepoConfigChanges(List<RepoConfigChange> repoConfigChanges) {
        // REPO_DELETE and any other action are dropped, since removed configs have no new
        // references to validate.
        return repoConfigChanges.stream()
                .filter(
                        repoConfigChange -> REPO_CREATE.equals(repoConfigChange.getConfigAction())
                                || REPO_UPDATE.equals(repoConfigChange.getConfigAction())
                )
                .toList();
    }

    private String getErrorMessage(String repoKey, String referenceType, String referenceKey) {
        return String.format(ERR_REF_DOES_NOT_EXIST, repoKey, referenceType, referenceKey);
    }

    private String getWarnMessage(String repoKey, String referenceType, String referenceKey) {
        return String.format(WARN_REF_DOES_NOT_EXIST, repoKey, referenceType, referenceKey);
    }

    /**
     * The key set includes every created or updated repo, virtual ones included, so a virtual repo
     * may reference a repo created in the same batch.
     */
    private void validateRepoConfigRefs(List<RepoConfigChange> allNewRepoConfigChanges,
            List<RepoConfigChange> newVirtualRepoConfigChanges) {
        // keys of all new repo configs, used for validating the refs of the new virtual repo configs
        Set<String> allNewRepoConfigsKeySet = allNewRepoConfigChanges.stream()
                .map(RepoConfigChange::getNewRepoConfig)
                .map(RepoConfig::getKey)
                .collect(Collectors.toSet());
        // iterate over the new virtual repo configs and validate all repositoryRefs and defaultDeploymentRepoRef
        newVirtualRepoConfigChanges.forEach(virtualRepoConfigChange -> {
            handleRepositoryRefs(allNewRepoConfigsKeySet, virtualRepoConfigChange);

            handleDefaultDeploymentRepoRef(allNewRepoConfigsKeySet, virtualRepoConfigChange);
        });
    }

    /**
     * A default deployment ref naming a repo in this batch is accepted without querying the
     * repository service; otherwise it must exist in the system or fall under the unchanged-update
     * rule.
     */
    private void handleDefaultDeploymentRepoRef(Set<String> allNewRepoConfigsKeySet,
            RepoConfigChange virtualRepoConfigChange) {
        VirtualRepoConfig newVirtualRepoConfig = (VirtualRepoConfig) virtualRepoConfigChange.getNewRepoConfig();
        String defaultDeploymentRepoRef = newVirtualRepoConfig.getRepoTypeConfig()
                .getDefaultDeploymentRepoRef();
        // The defaultDeploymentRepoRef is checked against the new repo configs
        // and against all existing repos in the system.
        if (defaultDeploymentRepoRef != null
                && !allNewRepoConfigsKeySet.contains(defaultDeploymentRepoRef)
        ) {
            // the referenced repo doesn't exist in the system
            if (!repositoryService.existsByRepoKey(defaultDeploymentRepoRef)) {
                // fail if not updating an existing repo config
                if (virtualRepoConfigChange.getOldRepoConfig() == null) {
                    throw new ConfigurationException(getErrorMessage(virtualRepoConfigChange.getRepoKey(),
                            REPO_REF_TYPE, defaultDeploymentRepoRef));
                }
                // Assumes the old config of a virtual change is also a VirtualRepoConfig.
                String oldDefaultDeploymentRepoRef = ((VirtualRepoConfig) virtualRepoConfigChange.getOldRepoConfig())
                        .getRepoTypeConfig()
                        .getDefaultDeploymentRepoRef();
                // fail if new value doesn't correspond to the old value (different ref).
                if (!defaultDeploymentRepoRef.equals(oldDefaultDeploymentRepoRef)) {
                    throw new ConfigurationException(getErrorMessage(virtualRepoConfigChange.getRepoKey(),
                            REPO_REF_TYPE, defaultDeploymentRepoRef));
                }
                // remove the defaultDeploymentRepoRef from the config
                newVirtualRepoConfig.getRepoTypeConfig().setDefaultDeploymentRepoRef(null);
                log.warn(getWarnMessage(virtualRepoConfigChange.getRepoKey(),
                        REPO_REF_TYPE, defaultDeploymentRepoRef));
            }
        }
    }

    /**
     * A null list leaves the members unvalidated; federated virtual repos only get warnings, and
     * all others get the strict check.
     */
    private void handleRepositoryRefs(Set<String> allNewRepoConfigsKeySet, RepoConfigChange virtualRepoConfigChange) {
        VirtualRepoConfig newVirtualRepoConfig = (VirtualRepoConfig) virtualRepoConfigChange.getNewRepoConfig();
        List<String> repositoryRefs = newVirtualRepoConfig.getRepoTypeConfig().getRepositoryRefs();

        // validate repositoryRefs only if they are set in the new virtual repo config
        // this means that if they are not specified, we don't need to validate them
        if (repositoryRefs == null) {
            return;
        }
        // federated virtual repos may have non-existent repositoryRefs, these are only warned about
        if (newVirtualRepoConfig.getBaseConfig() != null && newVirtualRepoConfig.getBaseConfig().isFederated()) {
            handleFederatedRepositoryRefs(allNewRepoConfigsKeySet, virtualRepoConfigChange, repositoryRefs);
            return;
        }
        handleNonFederatedRepositoryRefs(allNewRepoConfigsKeySet, virtualRepoConfigChange, newVirtualRepoConfig,
                repositoryRefs);
    }

    /**
     * For each ref that is neither in the batch nor in the system: a created repo throws; an
     * update throws unless the old list held that ref, in which case the ref is removed with a
     * warning.
     */
    private void handleNonFederatedRepositoryRefs(Set<String> allNewRepoConfigsKeySet,
            RepoConfigChange virtualRepoConfigChange, VirtualRepoConfig newVirtualRepoConfig,
            List<String> repositoryRefs) {
        // collect & remove all repositoryRefs that don't exist in the config.
        List<String> repositoryRefsToRemove = new ArrayList<>();
        for (String repositoryRef : repositoryRefs) {
            // if the repo doesn't exist in the new repo configs nor in the system,
            // fail or warn, depending on whether the repo was previously referenced
            if (!allNewRepoConfigsKeySet.contains(repositoryRef)
                    && !repositoryService.existsByRepoKey(repositoryRef)) {
                // fail if not updating an existing repo config
                if (virtualRepoConfigChange.getOldRepoConfig() == null) {
                    throw new ConfigurationException(getErrorMessage(virtualRepoConfigChange.getRepoKey(),
                            REPO_REF_TYPE, repositoryRef));
                }
                // treat missing old repositoryRefs as empty
                List<String> oldRepositoryRefs = ((VirtualRepoConfig)
                        virtualRepoConfigChange.getOldRepoConfig())
                        .getRepoTypeConfig()
                        .getRepositoryRefs();
                // With no old list, every missing ref counts as newly added and throws.
                oldRepositoryRefs = oldRepositoryRefs == null ? List.of() : oldRepositoryRefs;
                // Example: old refs ["a","b"], new refs ["a","c"], neither "a" nor "c" exists: "a"
                // is checked first, warned and queued for removal, then "c" throws, so the removal
                // is never applied.
                if (oldRepositoryRefs.contains(repositoryRef)) {
                    // previously referenced: warn and remove it
                    repositoryRefsToRemove.add(repositoryRef);
                    log.warn(getWarnMessage(virtualRepoConfigChange.getRepoKey(), REPO_REF_TYPE, repositoryRef));
                } else {
                    throw new ConfigurationException(getErrorMessage(virtualRepoConfigChange.getRepoKey(),
                            REPO_REF_TYPE, repositoryRef));
                }
            }
        }
        // remove the collected repositoryRefs
        if (!repositoryRefsToRemove.isEmpty()) {
            // Do not directly modify the existing list, set a filtered copy instead
            List<String> newRepositoryRefs = new ArrayList<>(repositoryRefs);
            newRepositoryRefs.removeAll(repositoryRefsToRemove);
            // A filtered copy is set, so the list returned by the config is never modified in
            // place.
            newVirtualRepoConfig.getRepoTypeConfig().setRepositoryRefs(newRepositoryRefs);
        }
    }

    /**
     * Never throws and never removes refs: missing members stay in the config and are only logged.
     */
    private void handleFederatedRepositoryRefs(Set<String> allNewRepoConfigsKeySet,
            RepoConfigChange virtualRepoConfigChange, List<String> repositoryRefs) {
        for (String repositoryRef : repositoryRefs) {
            // reference to a new or an existing repo
            if (allNewRepoConfigsKeySet.contains(repositoryRef)
                    || repositoryService.existsByRepoKey(repositoryRef)) {
                continue;
            }
            log.warn(getWarnMessage(virtualRepoConfigChange.getRepoKey(), REPO_REF_TYPE, repositoryRef));
        }
    }

}
