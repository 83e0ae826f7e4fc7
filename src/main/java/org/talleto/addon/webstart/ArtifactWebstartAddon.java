package org.talleto.addon.webstart;

import java.util.List;

import org.talleto.common.addon.Addon;

/**
 * Key store of the server: the SSL certificates that remote repositories can present.
 */
public interface ArtifactWebstartAddon extends Addon {

    /**
     * @return the aliases of the SSL client certificates in the key store
     */
    List<String> getSslCertNames();
}
