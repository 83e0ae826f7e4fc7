package org.talleto.api.config;

import com.jfrog.sysconf.SysConfig;

/**
 * The settings of the system configuration file (router, node, connectivity, central OAuth).
 */
public interface ArtifactorySystemConfig {

    String getRouterUrl();

    boolean isRouterEnabled();

    boolean isJFConnectEnabled();

    boolean isJFConnectDisabledExplicitly();

    SysConfig getSysConfig();

    /**
     * @return the node id, or null when not set
     */
    String getNodeId();

    /**
     * @throws RuntimeException when the central OAuth redirect URL is not set
     */
    String getCentralOAuthRedirectUrlOrFail();

    CentralOAuthSettings getCentralOAuthDefaultConfig();
}
