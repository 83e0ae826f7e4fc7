package org.talleto.descriptor.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.backup.BackupDescriptor;
import org.talleto.descriptor.gc.GcConfigDescriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepositoriesGeneralConfigDescriptor;
import org.talleto.descriptor.repo.ReverseProxyDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;
import org.talleto.descriptor.signedurl.SignedUrlConfigDescriptor;

/**
 * The central configuration of the server. Keyed sections are maps from key (or name) to entry,
 * in configuration order, so that diffs name their entries ("proxies»key»host").
 */
@Data
@NoArgsConstructor
public class CentralConfigDescriptorImpl implements MutableCentralConfigDescriptor {

    private String urlBase;
    private String federatedRepoUrlBase;
    private boolean forceNativeDbLocksMechanismInAutoMode;
    private boolean useOnlyTokenForIdentifyingXrayUser;
    private GcConfigDescriptor gcConfig = new GcConfigDescriptor();
    private SignedUrlConfigDescriptor signedUrlConfig = new SignedUrlConfigDescriptor();
    private RepositoriesGeneralConfigDescriptor repositoriesGeneralConfig = new RepositoriesGeneralConfigDescriptor();
    private Map<String, LocalRepoDescriptor> localRepositoriesMap = new LinkedHashMap<>();
    private Map<String, RemoteRepoDescriptor> remoteRepositoriesMap = new LinkedHashMap<>();
    private Map<String, VirtualRepoDescriptor> virtualRepositoriesMap = new LinkedHashMap<>();
    private Map<String, FederatedRepoDescriptor> federatedRepositoriesMap = new LinkedHashMap<>();
    private Map<String, ReleaseBundlesRepoDescriptor> releaseBundlesRepositoriesMap = new LinkedHashMap<>();
    private Map<String, ProxyDescriptor> proxies = new LinkedHashMap<>();
    private Map<String, RepoLayout> repoLayouts = new LinkedHashMap<>();
    private Map<String, PropertySet> propertySets = new LinkedHashMap<>();
    private Map<String, KeyPairDescriptor> keyPairs = new LinkedHashMap<>();
    private Map<String, BackupDescriptor> backups = new LinkedHashMap<>();
    private Map<String, ReverseProxyDescriptor> reverseProxies = new LinkedHashMap<>();

    @Override
    @Nullable
    public String getFederatedRepoUrlBaseOrDefault() {
        return StringUtils.isNotBlank(federatedRepoUrlBase) ? federatedRepoUrlBase : urlBase;
    }

    @Override
    @Nullable
    public ProxyDescriptor getProxy(String proxyKey) {
        return proxyKey == null ? null : proxies.get(proxyKey);
    }

    @Override
    @Nullable
    public ProxyDescriptor getDefaultProxy() {
        return proxies.values().stream().filter(ProxyDescriptor::isPlatformDefault).findFirst().orElse(null);
    }

    @Override
    @Nullable
    public RepoLayout getRepoLayout(String layoutName) {
        return layoutName == null ? null : repoLayouts.get(layoutName);
    }

    @Override
    public List<PropertySet> getPropertySets() {
        return new ArrayList<>(propertySets.values());
    }

    @Override
    @Nullable
    public KeyPairDescriptor getKeyPair(String keyPairName) {
        return keyPairName == null ? null : keyPairs.get(keyPairName);
    }

    /**
     * @return the first reverse proxy of the configuration, or null
     */
    @Override
    @Nullable
    public ReverseProxyDescriptor getCurrentReverseProxy() {
        return reverseProxies.values().stream().findFirst().orElse(null);
    }

    @Override
    public int getRepoCount() {
        return localRepositoriesMap.size() + remoteRepositoriesMap.size() + virtualRepositoriesMap.size()
                + federatedRepositoriesMap.size();
    }

    @Override
    public void conditionallyAddToBackups(String repoKey) {
        for (BackupDescriptor backup : backups.values()) {
            List<String> excluded = backup.getExcludedRepositories();
            if (backup.isExcludeNewRepositories()) {
                if (!excluded.contains(repoKey)) {
                    excluded.add(repoKey);
                }
            } else {
                excluded.remove(repoKey);
            }
        }
    }
}
