/*
 * Turns saved configuration changes into package-handler events. For a global save, each
 * PackageConfigChangedEventType is matched by name to a PackageConfigChangeType, and the
 * listener's onGlobalConfigChange fires for every type that reports a difference between the two
 * descriptors. For a repository save, each change with an action that maps to an event type
 * becomes a PackageRepoConfigListenerContext and is passed to onRepoConfigChange. That context
 * holds the repo key, its current RepoInfo, the event type and the set of update kinds detected by
 * the static helpers. A failure on one item is logged and the loop moves on, so the remaining
 * events are still sent.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.listener.config.PackageConfigChangedEventListener;
import com.jfrog.ph.acl.listener.config.PackageConfigChangedEventType;
import com.jfrog.ph.acl.listener.config.PackageRepoConfigListenerContext;
import com.jfrog.ph.acl.listener.config.RepoConfigChangeType;
import com.jfrog.ph.acl.service.PackageRepoService;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.RepoInfo;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.util.PackageTypeConfigFields;

/**
 * Lombok builds a constructor that takes the two final fields in declaration order: the listener,
 * then the repo service.
 */
@RequiredArgsConstructor
@Slf4j
public class PackageConfigurationChangesInterceptorImpl implements ConfigurationChangesInterceptor, RepoConfigChangeInterceptor {
    /**
     * Receives both the global callbacks and the per-repository callbacks.
     */
    private final PackageConfigChangedEventListener packageConfigChangedEventListener;
    private final PackageRepoService packageRepoService;

    @Override
    public void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        // iterating on all the events and calling it with this fmk interceptor event
        for (PackageConfigChangedEventType packageConfigChangedEventType : PackageConfigChangedEventType.values()) {
            try {
                // valueOf throws IllegalArgumentException when no PackageConfigChangeType has the
                // same name, so event types with no local counterpart are skipped. Any
                // IllegalArgumentException raised by isChanged or by the listener is caught the
                // same way.
                PackageConfigChangeType packageConfigChangeType = PackageConfigChangeType.valueOf(packageConfigChangedEventType.name());
                if (packageConfigChangeType.isChanged(newDescriptor, oldDescriptor)) {
                    // Each changed type gets its own call, so one save can notify the listener
                    // several times.
                    packageConfigChangedEventListener.onGlobalConfigChange(packageConfigChangedEventType);
                }
            } catch (IllegalArgumentException e) {
                log.debug("Skipping on {} - not found", packageConfigChangedEventType.name());
            }
        }
    }

    /**
     * Repository configuration changes such as create/update/delete of a repository will
     * trigger this call from FMK when make these changes in the config file.
     *
     * @param repoConfigChanges - contains the enum constants of {@link RepoDetailsType}
     * with list of {@link RepoConfigChange} containing respective old and new repo config.
     */
    @Override
    public void onAfterSave(@NonNull Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        // The RepoDetailsType key is not read; the change lists from all entries are handled the
        // same way.
        for (Map.Entry<RepoDetailsType, List<RepoConfigChange>> packageConfigChangedEventType : repoConfigChanges.entrySet()) {
            List<RepoConfigChange> repoChangeList = packageConfigChangedEventType.getValue();
            for (RepoConfigChange repo : repoChangeList) {
                try {
                    // A change with no action is skipped without any log.
                    if (repo.getConfigAction() != null) {
                        // The action is matched to an event type by its name; a null result means
                        // there is no matching event, and nothing is sent.
                        PackageConfigChangedEventType eventType = PackageConfigChangedEventType.
                                getEventType(repo.getConfigAction().name());
                        if (eventType != null) {
                            // For a non-update event this set is always empty, because both
                            // helpers require REPO_UPDATE.
                            EnumSet<RepoConfigChangeType> configChangeTypes = getRepoConfigChangeTypes(repo, eventType);
                            // The RepoInfo is looked up through the repo service after the save,
                            // by key.
                            RepoInfo repoInfo = packageRepoService.getRepoInfo(repo.getRepoKey());
                            PackageRepoConfigListenerContext context = new PackageRepoConfigListenerContext(
                                    repo.getRepoKey(), repoInfo, eventType, configChangeTypes);
                            packageConfigChangedEventListener.onRepoConfigChange(context);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the lookup, the context or the listener is logged at info
                    // with its stack trace, and the loop goes on to the next change.
                    log.info("Skipping on {} - not found, {}", repo.getRepoKey(), e.getMessage(), e);
                }
            }
        }
    }

    // check repo config changes in case of repo update
    private static EnumSet<RepoConfigChangeType> getRepoConfigChangeTypes(RepoConfigChange repo, PackageConfigChangedEventType eventType) {
        // Starts empty and gains at most the two kinds below, in the order they are checked.
        EnumSet<RepoConfigChangeType> repoConfigChanges = EnumSet.noneOf(RepoConfigChangeType.class);
        if (isRemoteUrlChanged(repo, eventType)) {
            repoConfigChanges.add(RepoConfigChangeType.REMOTE_URL);
        }
        if (isTerraformEncryptStatesChanged(repo, eventType)) {
            repoConfigChanges.add(RepoConfigChangeType.TERRAFORM_BACKEND_ENCRYPT_STATE);
        }
        return repoConfigChanges;
    }

    // check whether terraform encryptStatesChanged or not
    private static boolean isTerraformEncryptStatesChanged(RepoConfigChange repo, PackageConfigChangedEventType eventType) {
        RepoConfig oldRepoConfig = repo.getOldRepoConfig();
        RepoConfig newRepoConfig = repo.getNewRepoConfig();
        // True only for an update where both configs exist, the new one is TerraformBackend, and
        // the old config has an encryptStates value that differs from the new one. For example,
        // old "true" and new "false" count as a change, as does an old value with the new value
        // absent (equals(null) is false). An absent old value never counts, whatever the new one
        // is.
        return PackageConfigChangedEventType.REPO_UPDATE == eventType &&
                oldRepoConfig != null && newRepoConfig != null &&
                RepoType.TerraformBackend.equals (newRepoConfig.getPackageType()) &&
                oldRepoConfig.getPackageTypeConfig().get(PackageTypeConfigFields.ENCRYPT_STATES.getKey()) != null &&
                !oldRepoConfig.getPackageTypeConfig().get(PackageTypeConfigFields.ENCRYPT_STATES.getKey())
                        .equals(newRepoConfig.getPackageTypeConfig().get(PackageTypeConfigFields.ENCRYPT_STATES.getKey()));
    }

    //check whether remote url changed or not
    private static boolean isRemoteUrlChanged(RepoConfigChange repo, PackageConfigChangedEventType eventType) {
        // Both configs must be RemoteRepoConfig instances, which the pattern matching binds. The
        // two URLs are then compared by equals, starting from the old URL.
        return PackageConfigChangedEventType.REPO_UPDATE == eventType &&
                repo.getOldRepoConfig() instanceof RemoteRepoConfig oldRemoteRepoConfig &&
                repo.getNewRepoConfig() instanceof RemoteRepoConfig newRemoteRepoConfig &&
                !oldRemoteRepoConfig.getRepoTypeConfig().getUrl().equals(newRemoteRepoConfig.getRepoTypeConfig().getUrl());
    }
}
