/*
 * Reacts to central config changes under repoLayouts by scanning every repository config for a
 * base layout reference to the changed layout. The base handler matches paths with the pattern
 * returned here and calls back with the layout key. An updated layout only queues the referencing
 * repos for reload. A deleted layout rewrites the references according to repo type and records
 * the edited config in the context's pending updates.
 */
package org.talleto.repo.confighandler;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.springframework.stereotype.Component;

/**
 * This class subscribes to repositoriesLayout ({@link SystemConfigChangeEvent.SystemConfigChangeEventType}.
 *
 * It will check if any of the change events are happening to a repo layout that is reference in one or more repos
 * If so then it will update the reference to the repo layout to be null or the 'maven-2-default' layout.
 *
 */
@Component
public class LayoutConfigChangeEventHandler extends AbstractConfigDescriptorEventHandler implements ConfigChangeEventHandler {

    /**
     * The first segment must be repoLayouts, the second is captured as configKey, and at least one
     * more segment must follow. For example, "repoLayouts»myLayout»name" gives configKey
     * "myLayout".
     */
    private final Pattern layoutChangePattern = Pattern.compile("^(repoLayouts)»(?<configKey>.[^»]*)»(?<excess>.[^»]*).*$");

    @Override
    public void handle(ConfigChangeEventContext configEventContext) {
        // config change only in layouts.
        handleCentralConfigDescriptorChangeEvent(configEventContext);
    }

    @Override
    public Set<SystemConfigChangeEvent.SystemConfigChangeEventType> getConfigChangeEventTypeSubscription() {
        return configChangeEventTypeSubscription;
    }

    @Override
    void conditionallyMarkRepositoriesForUpdateOrReload(String configKey, ConfigChangeType configChangeType, ConfigChangeEventContext configEventContext) {
        RepositoryConfigService repositoryConfigService = ContextHelper.get().beanForType(RepositoryConfigService.class);
        // All repo types are scanned here, unlike the key pair handler.
        Collection<RepoConfig> allRepositoryConfigs = repositoryConfigService.getAllRepoConfigs();
        allRepositoryConfigs.forEach(dbRepoConfig -> {
            String repoKey = dbRepoConfig.getKey();
            String layoutRef = dbRepoConfig.getBaseConfig().getRepoLayoutRef();

            // Calling equals on configKey means a repo with no layout reference simply does not
            // match.
            if (configKey.equals(layoutRef)) {
                if (configChangeType == ConfigChangeType.UPDATED) {
                    // we don't need to update the config. lets just reload them.
                    addToReposToReload(configEventContext, repoKey, ReferencedConfigChange.ConfigTrigger.REFERENCED_LAYOUT_CHANGE);
                } else if (configChangeType == ConfigChangeType.DELETED) {
                    markReposToUpdate(configKey, configEventContext, dbRepoConfig, repoKey);
                }
            }
        });
    }

    /**
     * Works on the pending copy when one exists. Local repos fall back to "maven-2-default".
     * Remote repos also get "maven-2-default" as their base layout, and their remote layout
     * reference is cleared only if it names the deleted layout. Virtual repos lose their layout
     * reference.
     */
    private void markReposToUpdate(String configKey, ConfigChangeEventContext configEventContext, RepoConfig dbRepoConfig, String repoKey) {
        RepoConfig configToUpdate = configEventContext.getReposToUpdate().get(repoKey);
        configToUpdate = configToUpdate != null ? configToUpdate : dbRepoConfig;
        // Repo types without a case keep their config unchanged, but it is still put into the
        // pending updates below.
        switch (configToUpdate.getRepoType()) {
            case LOCAL:
                configToUpdate.getBaseConfig().setRepoLayoutRef("maven-2-default");
                break;
            case REMOTE:
                RemoteRepoConfig remoteConfigToUpdate = (RemoteRepoConfig) configToUpdate;
                remoteConfigToUpdate.getBaseConfig().setRepoLayoutRef("maven-2-default");
                if (configKey.equals(remoteConfigToUpdate.getRepoTypeConfig().getRemoteRepoLayoutRef())) {
                    remoteConfigToUpdate.getRepoTypeConfig().setRemoteRepoLayoutRef(null);
                }
                break;
            case VIRTUAL:
                configToUpdate.getBaseConfig().setRepoLayoutRef(null);
                break;
        }
        configEventContext.getReposToUpdate().put(repoKey, configToUpdate);
    }

    @Override
    Pattern getConfigPattern() {
        return layoutChangePattern;
    }
}
