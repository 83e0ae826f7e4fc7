package org.talleto.descriptor.config;

import java.util.List;
import java.util.Map;

import jakarta.annotation.Nullable;

import org.talleto.descriptor.Descriptor;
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
 * The central configuration of the server, read-only view.
 */
public interface CentralConfigDescriptor extends Descriptor {

    /**
     * @return the base URL the server is reached at, or null when not set
     */
    @Nullable
    String getUrlBase();

    /**
     * @return the base URL that federation members use for this server: the federated repo URL
     * base when set, else the URL base
     */
    @Nullable
    String getFederatedRepoUrlBaseOrDefault();

    @Nullable
    ProxyDescriptor getProxy(String proxyKey);

    /**
     * @return the platform default proxy, or null when there is none
     */
    @Nullable
    ProxyDescriptor getDefaultProxy();

    @Nullable
    RepoLayout getRepoLayout(String layoutName);

    List<PropertySet> getPropertySets();

    @Nullable
    KeyPairDescriptor getKeyPair(String keyPairName);

    GcConfigDescriptor getGcConfig();

    SignedUrlConfigDescriptor getSignedUrlConfig();

    RepositoriesGeneralConfigDescriptor getRepositoriesGeneralConfig();

    /**
     * @return the reverse proxy in front of the server, or null when none is configured
     */
    @Nullable
    ReverseProxyDescriptor getCurrentReverseProxy();

    /**
     * @return whether the AUTO database locking mechanism must use native database locks
     */
    boolean isForceNativeDbLocksMechanismInAutoMode();

    /**
     * @return whether xray users are identified by their access token only (not by user name)
     */
    boolean isUseOnlyTokenForIdentifyingXrayUser();

    /**
     * @return the number of repositories (of every kind) declared in the configuration
     */
    int getRepoCount();

    Map<String, LocalRepoDescriptor> getLocalRepositoriesMap();

    Map<String, RemoteRepoDescriptor> getRemoteRepositoriesMap();

    Map<String, VirtualRepoDescriptor> getVirtualRepositoriesMap();

    Map<String, FederatedRepoDescriptor> getFederatedRepositoriesMap();

    Map<String, ReleaseBundlesRepoDescriptor> getReleaseBundlesRepositoriesMap();
}
