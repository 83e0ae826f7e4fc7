/*
 * Scans all repositories when a proxy changes and acts only on remote and federated ones. A
 * repository that names the changed proxy is queued for reload when the proxy is updated; when it
 * is deleted, its proxy reference is cleared and the config is staged in reposToUpdate. A
 * repository with no proxy reference is reloaded when the changed proxy is the platform default in
 * the old or new config, unless its proxy is disabled.
 */
package org.talleto.repo.confighandler;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.model.ProxyRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.springframework.stereotype.Component;

@Component
public class ProxyConfigChangeEventHandler extends AbstractConfigDescriptorEventHandler
        implements ConfigChangeEventHandler {
    /**
     * Same shape as the property set pattern: proxies»p1»host yields configKey p1, while a bare
     * proxies»p1 does not match.
     */
    private final Pattern proxyChangePattern = Pattern.compile("^(proxies)»(?<configKey>.[^»]*)»(?<excess>.[^»]*).*$");

    @Override
    public void handle(ConfigChangeEventContext configEventContext) {
        handleCentralConfigDescriptorChangeEvent(configEventContext);
    }

    @Override
    public Set<SystemConfigChangeEvent.SystemConfigChangeEventType> getConfigChangeEventTypeSubscription() {
        return configChangeEventTypeSubscription;
    }

    @Override
    void conditionallyMarkRepositoriesForUpdateOrReload(String configKey, ConfigChangeType configChangeType,
                                                        ConfigChangeEventContext configEventContext) {
        RepositoryConfigService repositoryConfigService =
                ContextHelper.get().beanForType(RepositoryConfigService.class);
        // Every repository is loaded, and markRepoConfigForUpdateOrReload does the filtering,
        // because proxy use is decided per repository.
        Collection<RepoConfig> allRepositoryConfigs = repositoryConfigService.getAllRepoConfigs();
        for (RepoConfig repoConfig : allRepositoryConfigs) {
            markRepoConfigForUpdateOrReload(configKey, configChangeType, configEventContext, repoConfig);
        }
    }

    private void markRepoConfigForUpdateOrReload(String configKey, ConfigChangeType changeType,
                                                 ConfigChangeEventContext configEventContext, RepoConfig repoConfig) {
        // Only remote and federated repositories are cast to ProxyRepoConfig; the cast assumes
        // both types are backed by that class.
        if (RepoDetailsType.REMOTE == repoConfig.getRepoType() || RepoDetailsType.FEDERATED == repoConfig.getRepoType()) {
            String repoKey = repoConfig.getKey();
            ProxyRepoConfig proxyRepoConfig = (ProxyRepoConfig) repoConfig;
            String proxyRef = proxyRepoConfig.getProxyRef();
            // A null proxyRef sends the repository to the default proxy check, which does not look
            // at the change type at all.
            if (proxyRef == null) {
                handleDefaultProxyChange(configKey, configEventContext, proxyRepoConfig);
            } else {

                if (configKey.equals(proxyRef)) {
                    if (changeType == ConfigChangeType.UPDATED) {
                        addToReposToReload(configEventContext, repoConfig.getKey(),
                                ReferencedConfigChange.ConfigTrigger.REFERENCED_PROXY_CHANGE);
                    } else if (changeType == ConfigChangeType.DELETED) {
                        // A deleted proxy is not reloaded; instead the reference is cleared and
                        // the repository is staged for update.
                        addToReposToUpdate(configEventContext, repoKey, proxyRepoConfig);
                    }
                }
            }
        }
    }

    private void addToReposToUpdate(ConfigChangeEventContext configEventContext, String repoKey,
                                    ProxyRepoConfig repoConfig) {
        // Reuses a config already staged for this key so earlier edits from the same event
        // survive; the cast assumes any staged entry is a ProxyRepoConfig.
        ProxyRepoConfig configToUpdate =
                (ProxyRepoConfig) configEventContext.getReposToUpdate().get(repoKey);
        configToUpdate = configToUpdate != null ? configToUpdate : repoConfig;
        configToUpdate.setProxyRef(null);
        configEventContext.getReposToUpdate().put(repoKey, (RepoConfig) configToUpdate);
    }

    private void handleDefaultProxyChange(String proxyKey, ConfigChangeEventContext configEventContext,
                                          ProxyRepoConfig repoConfig) {

        // Both descriptors are read because a deleted proxy exists only in the old one and a newly
        // added proxy only in the new one.
        CentralConfigDescriptorImpl newConfig = (CentralConfigDescriptorImpl) configEventContext.getEvent().getNewConfig();
        CentralConfigDescriptorImpl oldConfig = (CentralConfigDescriptorImpl) configEventContext.getEvent().getOldConfig();
        //Want to check if this is changing the default Proxy
        ProxyDescriptor potentialDefaultProxy = newConfig.getProxy(proxyKey);
        ProxyDescriptor oldConfigProxy = oldConfig.getProxy(proxyKey);
        if (isDefaultProxy(potentialDefaultProxy, oldConfigProxy)) {
            //This repository is using the default proxy
            if (!repoConfig.isProxyDisabled()) {
                addToReposToReload(configEventContext, repoConfig.getKey(),
                        ReferencedConfigChange.ConfigTrigger.REFERENCED_PROXY_CHANGE);
            }
        }
    }

    /**
     * True when the proxy with this key is the platform default in either config; for example p1
     * was the default and is now deleted, so the new lookup is null but the old one is default,
     * giving true.
     */
    private boolean isDefaultProxy(ProxyDescriptor potentialDefaultProxy,
                                   ProxyDescriptor oldConfigProxy) {
        return potentialDefaultProxy != null && potentialDefaultProxy.isPlatformDefault() ||
                (oldConfigProxy != null && oldConfigProxy.isPlatformDefault());
    }

    @Override
    public Pattern getConfigPattern() {
        return proxyChangePattern;
    }
}
