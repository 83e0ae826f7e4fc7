package org.talleto.model;

/**
 * A repository that may reach other servers through a proxy of the central config (remote and
 * federated repositories).
 */
public interface ProxyRepoConfig {

    String getKey();

    /**
     * @return the proxy key, or null for the default proxy
     */
    String getProxyRef();

    void setProxyRef(String proxyRef);

    /**
     * @return true when the repository uses no proxy at all
     */
    boolean isProxyDisabled();
}
