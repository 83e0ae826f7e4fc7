package org.talleto.descriptor.config;

/**
 * The central configuration of the server, as edited before a save.
 */
public interface MutableCentralConfigDescriptor extends CentralConfigDescriptor {

    void setForceNativeDbLocksMechanismInAutoMode(boolean forceNativeDbLocksMechanismInAutoMode);

    /**
     * Brings a new repository under the backups: a backup that excludes new repositories gets it in
     * its excluded list, every other backup covers it.
     */
    void conditionallyAddToBackups(String repoKey);
}
