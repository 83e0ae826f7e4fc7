package org.talleto.config;

/**
 * Parts of the central configuration a reloadable bean can listen on. {@link #all} is every part,
 * {@link #none} no part; for the others the key is the name of the part in the configuration (the
 * first segment of its diff paths).
 */
public enum CentralConfigKey {
    none,
    all,
    proxies,
    repoLayouts,
    backups,
    localReplications,
    remoteReplications;

    public String getKey() {
        return name();
    }
}
