/*
 * Reacts to central config changes under the keyPairs section by finding local, federated and
 * virtual repositories whose primary or secondary key pair reference names the changed key pair.
 * The base handler matches change paths with the pattern returned here and calls back with the
 * extracted key and change type. On an update, matching repos are queued for reload. On a
 * deletion, the reference is cleared, and a secondary key pair is promoted when the primary one is
 * removed. Edits are made on any pending copy in the context's update map and put back there, so
 * several handlers' changes accumulate on one config.
 */
package org.talleto.repo.confighandler;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.RepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 * This class subscribes to keypairs ({@link SystemConfigChangeEvent}.
 *
 * It will check if any of the change events are happening to a keypair that is reference in one or more repos
 * If so then it will update the reference to the keypair to be null or the next keypair.
 *
 */
@Component
public class KeyPairsConfigChangeEventHandler extends AbstractConfigDescriptorEventHandler implements
        ConfigChangeEventHandler {

    private static final Logger log = LoggerFactory.getLogger(KeyPairsConfigChangeEventHandler.class);

    /**
     * Paths are segments joined by »: the first must be keyPairs, the second is captured as
     * configKey, and at least one more segment must follow. For example, "keyPairs»signKey»alias"
     * gives configKey "signKey", while "keyPairs»signKey" alone does not match.
     */
    private final Pattern keyPairsChangePattern = Pattern.compile("^(keyPairs)»(?<configKey>.[^»]*)»(?<excess>.[^»]*).*$");

    @Override
    public void handle(ConfigChangeEventContext configEventContext) {
        // config change only in keyPairs.
        handleCentralConfigDescriptorChangeEvent(configEventContext);
    }

    @Override
    public Set<SystemConfigChangeEvent.SystemConfigChangeEventType> getConfigChangeEventTypeSubscription() {
        // Returns the subscription set declared in the base handler.
        return configChangeEventTypeSubscription;
    }

    /**
     * Builds one set from the local, federated and virtual repo configs; remote repos are not
     * scanned for key pair references.
     */
    @Override
    void conditionallyMarkRepositoriesForUpdateOrReload(String configKey,
                                                        ConfigChangeType configChangeType,
                                                        ConfigChangeEventContext configEventContext) {
        Set<RepoConfig> repoConfigs = new HashSet<>();
        RepositoryConfigService repositoryConfigService = ContextHelper.get().beanForType(RepositoryConfigService.class);
        repoConfigs.addAll(new HashSet<>(repositoryConfigService.getRepoConfigsByType(RepoDetailsType.LOCAL)));
        repoConfigs.addAll(new HashSet<>(repositoryConfigService.getRepoConfigsByType(RepoDetailsType.FEDERATED)));
        repoConfigs.addAll(new HashSet<>(repositoryConfigService.getRepoConfigsByType(RepoDetailsType.VIRTUAL)));
        handleSecondaryAndPrimaryKeyPairs(configKey, configChangeType, configEventContext, repoConfigs);
    }

    @Override
    Pattern getConfigPattern() {
        return keyPairsChangePattern;
    }

    /**
     * Secondary references are handled before primary ones, and the order matters. Suppose a repo
     * has primary and secondary both set to "k" and "k" is deleted. The first pass clears the
     * secondary. The primary pass then clears the primary and finds no secondary left, so the
     * deleted key is not promoted back into the primary slot.
     */
    private void handleSecondaryAndPrimaryKeyPairs(String configKey, ConfigChangeType configChangeType,
                                                   ConfigChangeEventContext configEventContext, Set<RepoConfig> repoConfigs) {
        //    if the secondaryKeypairs is the one being changed then we want to dereference/reload/update the
        //    secondaryKeyPairRef field on Repos containing a match with the secondaryKeyPair being changed.
        // Secondary
        repoConfigs.stream().filter(config -> config.getSecurityConfig().getSecondaryKeyPairRef() != null && config.getSecurityConfig().getSecondaryKeyPairRef().equals(configKey)).
                forEach(config -> handleReloadOrUpdate(configKey, configChangeType, configEventContext, config, false));
        // Primary
        repoConfigs.stream().filter(config -> config.getSecurityConfig().getPrimaryKeyPairRef() != null && config.getSecurityConfig().getPrimaryKeyPairRef().equals(configKey)).
                forEach(config -> handleReloadOrUpdate(configKey, configChangeType, configEventContext, config, true));
    }

    /**
     * Prefers the copy already pending in the context's update map, so that earlier edits from
     * other handlers are kept. UPDATED only queues a reload and leaves the config unchanged;
     * DELETED clears the matching reference; any other change type does nothing.
     */
    private void handleReloadOrUpdate(String keyPairConfigKey, ConfigChangeType configChangeType, ConfigChangeEventContext configEventContext,
                                      RepoConfig dbRepoConfig, boolean isPrimaryRepoKeyPair) {
        RepoConfig repoConfigToUpdate = configEventContext.getReposToUpdate().get(dbRepoConfig.getKey());
        repoConfigToUpdate = repoConfigToUpdate != null ? repoConfigToUpdate : dbRepoConfig;

        if (configChangeType == ConfigChangeType.UPDATED) {
            addToReposToReload(configEventContext, repoConfigToUpdate.getKey(), ReferencedConfigChange.ConfigTrigger.REFERENCED_KEYPAIR_CHANGE);
            log.debug("Reloading repository with key '{}' after Key Pair changed event for Key Pair '{}'", repoConfigToUpdate.getKey(), keyPairConfigKey);
        } else if (configChangeType == ConfigChangeType.DELETED) {
            if (isPrimaryRepoKeyPair) {
                log.info("Dereferencing Primary Key Pair with key '{}' from Repository '{}'", keyPairConfigKey, repoConfigToUpdate.getKey());
                // we update the field on the config which the security configuration is refing to.
                repoConfigToUpdate.getSecurityConfig().setPrimaryKeyPairRef(null);
                // Promotion happens only when a secondary key pair is still set. For example, if
                // primary "a" is deleted and secondary is "b", the result is primary "b" and no
                // secondary.
                if (repoConfigToUpdate.getSecurityConfig().getSecondaryKeyPairRef() != null) {
                    promoteSecondaryKeyToPrimary(keyPairConfigKey, repoConfigToUpdate);
                }
            } else {
                log.info("Dereferencing Secondary Key Pair with key '{}' from Repository '{}'", keyPairConfigKey, repoConfigToUpdate.getKey());
                // we update the field on the config which the security configuration is refing to.
                repoConfigToUpdate.getSecurityConfig().setSecondaryKeyPairRef(null);
            }
            // Only deletions record the edited config as pending; updates rely on the reload
            // alone.
            configEventContext.getReposToUpdate().put(repoConfigToUpdate.getKey(), repoConfigToUpdate);
        }
    }

    /**
     * Moves the secondary reference into the primary slot and empties the secondary slot, so the
     * same key pair is not referenced twice.
     */
    private void promoteSecondaryKeyToPrimary(String keyPairConfigKey, RepoConfig repoConfigToUpdate) {
        log.info("Promoting found Secondary Key Pair with key '{}' to Primary on Repository '{}'",
                repoConfigToUpdate.getSecurityConfig().getSecondaryKeyPairRef(), repoConfigToUpdate.getKey());
        // The secondary value must be copied before the next line clears it.
        repoConfigToUpdate.getSecurityConfig().setPrimaryKeyPairRef(repoConfigToUpdate.getSecurityConfig().getSecondaryKeyPairRef());
        repoConfigToUpdate.getSecurityConfig().setSecondaryKeyPairRef(null);
        log.debug("Key Pair with key '{}' was dereferenced from Repository '{}'", keyPairConfigKey, repoConfigToUpdate.getKey());
    }
}
