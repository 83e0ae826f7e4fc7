/*
 * Finds every local and remote repository whose property set references contain a changed property
 * set key, and reacts by change type. handle delegates to the inherited
 * handleCentralConfigDescriptorChangeEvent, and getConfigPattern supplies the pattern whose
 * configKey group names the property set. An updated set queues each referencing repository for
 * reload. A deleted set is stripped from the repository's refs, and the edited config is staged in
 * the context's reposToUpdate map.
 */
package org.talleto.repo.confighandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.LocalRepositoryRepoTypeConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RemoteRepositoryRepoTypeConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.jfrog.common.config.validation.NotUnicode;
import org.springframework.stereotype.Component;

@Component
public class PropertySetsConfigHandler extends AbstractConfigDescriptorEventHandler implements ConfigChangeEventHandler {
    /**
     * Captures the segment after propertySets as configKey and needs at least one more segment:
     * propertySets»ps1»properties gives configKey ps1 and excess properties, while
     * propertySets»ps1 alone does not match.
     */
    private final Pattern propertySetsChangePattern = Pattern.compile("^(propertySets)»(?<configKey>.[^»]*)»(?<excess>.[^»]*).*$");

    @Override
    public void handle(ConfigChangeEventContext configEventContext) {
        handleCentralConfigDescriptorChangeEvent(configEventContext);
    }

    @Override
    public Set<SystemConfigChangeEvent.SystemConfigChangeEventType> getConfigChangeEventTypeSubscription() {
        return configChangeEventTypeSubscription;
    }


    /**
     * Loads the local and remote repository configs from the RepositoryConfigService bean and
     * passes each one that lists configKey among its property set refs to handleReloadOrUpdate;
     * other repository types are never fetched.
     */
    @Override
    void conditionallyMarkRepositoriesForUpdateOrReload(String configKey, ConfigChangeType configChangeType,
            ConfigChangeEventContext configEventContext) {
        RepositoryConfigService repositoryConfigService =
                ContextHelper.get().beanForType(RepositoryConfigService.class);
        // The cast assumes every config returned for LOCAL is a LocalRepoConfig; any other class
        // throws ClassCastException.
        Set<LocalRepoConfig> localRepoConfigs =
                repositoryConfigService.getRepoConfigsByType(RepoDetailsType.LOCAL).stream()
                        .map(LocalRepoConfig.class::cast)
                        .collect(Collectors.toSet());

        Set<RemoteRepoConfig> remoteRepoConfigs =
                repositoryConfigService.getRepoConfigsByType(RepoDetailsType.REMOTE).stream()
                        .map(RemoteRepoConfig.class::cast)
                        .collect(Collectors.toSet());

        localRepoConfigs.forEach(dbRepoConfig -> {
            List<@NotUnicode String> propertySetRefs = dbRepoConfig.getRepoTypeConfig().getPropertySetRefs();
            // findFirst means a repository that lists the same set twice is still handled once,
            // and the value passed on always equals configKey.
            propertySetRefs.stream().filter(configKey::equals).findFirst()
                    .ifPresent(changedPropertySetKey -> handleReloadOrUpdate(changedPropertySetKey, configChangeType, configEventContext, dbRepoConfig));
        });

        remoteRepoConfigs.forEach(dbRepoConfig -> {
            List<@NotUnicode String> propertySetRefs = dbRepoConfig.getRepoTypeConfig().getPropertySetRefs();
            propertySetRefs.stream().filter(configKey::equals).findFirst()
                    .ifPresent(changedPropertySetKey -> handleReloadOrUpdate(changedPropertySetKey, configChangeType, configEventContext, dbRepoConfig));
        });
    }

    @Override
    Pattern getConfigPattern() {
        return propertySetsChangePattern;
    }

    private void handleReloadOrUpdate(@NotUnicode String changedPropertySetKey, ConfigChangeType changeType, ConfigChangeEventContext configEventContext, RepoConfig dbRepoConfig) {
        // Prefers a config already staged in reposToUpdate under this repo key, so edits made
        // earlier for the same event are built on rather than replaced by the stored copy.
        RepoConfig configToUpdate = configEventContext.getReposToUpdate().get(dbRepoConfig.getKey());
        configToUpdate = configToUpdate != null ? configToUpdate : dbRepoConfig;

        // Only UPDATED and DELETED act; any other change type leaves the repository untouched, and
        // an update keeps the reference and only asks for a reload.
        if (changeType == ConfigChangeType.UPDATED) {
            addToReposToReload(configEventContext, configToUpdate.getKey(), ReferencedConfigChange.ConfigTrigger.REFERENCED_PROPERTY_SET_CHANGE);
        } else if (changeType == ConfigChangeType.DELETED) {

            // The repo type decides which type config class is cast to; a type other than LOCAL or
            // REMOTE is skipped.
            RepoDetailsType repoType = configToUpdate.getRepoType();
            if (RepoDetailsType.LOCAL.equals(repoType)) {
                removePropertySetFromLocalRepoConfig(changedPropertySetKey, configEventContext, configToUpdate);
            } else if (RepoDetailsType.REMOTE.equals(repoType)) {
                removePropertySetFromRemoteRepoConfig(changedPropertySetKey, configEventContext, configToUpdate);
            }
        }
    }

    private void removePropertySetFromRemoteRepoConfig(String changedPropertySetKey, ConfigChangeEventContext configEventContext, RepoConfig configToUpdate) {
        RemoteRepositoryRepoTypeConfig remoteRepositoryRepoTypeConfig = ((RemoteRepositoryRepoTypeConfig) configToUpdate.getRepoTypeConfig());
        List<@NotUnicode String> currentRefs = remoteRepositoryRepoTypeConfig.getPropertySetRefs();
        // Edits a new ArrayList copy and sets it back instead of changing the list the getter
        // returned; remove(Object) drops only the first match, so [a, ps1, ps1] becomes [a, ps1].
        List<@NotUnicode String> mutableRefList = new ArrayList<>(currentRefs);
        mutableRefList.remove(changedPropertySetKey);

        remoteRepositoryRepoTypeConfig.setPropertySetRefs(mutableRefList);
        // Putting the config under its key replaces any staged entry, so later lookups for this
        // repo see the removal.
        configEventContext.getReposToUpdate().put(configToUpdate.getKey(), configToUpdate);
    }

    /**
     * Local counterpart of the remote removal, casting to LocalRepositoryRepoTypeConfig, with the
     * same copy, remove and staging steps.
     */
    private void removePropertySetFromLocalRepoConfig(String changedPropertySetKey, ConfigChangeEventContext configEventContext, RepoConfig configToUpdate) {
        LocalRepositoryRepoTypeConfig repoTypeConfig = (LocalRepositoryRepoTypeConfig) configToUpdate.getRepoTypeConfig();
        List<@NotUnicode String> currentRefs = repoTypeConfig.getPropertySetRefs();
        List<@NotUnicode String> mutableRefList = new ArrayList<>(currentRefs);
        mutableRefList.remove(changedPropertySetKey);

        repoTypeConfig.setPropertySetRefs(mutableRefList);
        configEventContext.getReposToUpdate().put(configToUpdate.getKey(), configToUpdate);
    }
}
